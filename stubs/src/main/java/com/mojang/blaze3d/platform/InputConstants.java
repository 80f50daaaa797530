// Stand-in for the game's key codes: only the "unbound" key.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    public record Key(int getValue) {}
}
