// Stand-in for the game's biome; the world needs only its key.
package net.minecraft.world.level.biome;

public final class Biome {
}
