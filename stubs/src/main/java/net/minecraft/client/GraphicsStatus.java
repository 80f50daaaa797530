// Stand-in for the game's graphics mode.
package net.minecraft.client;

public enum GraphicsStatus { FAST, FANCY, FABULOUS }
