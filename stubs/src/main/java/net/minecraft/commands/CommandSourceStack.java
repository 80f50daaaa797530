// Stand-in for the game's command source; client commands need nothing from it.
package net.minecraft.commands;

public class CommandSourceStack {
}
