// Stand-in for the game's world preset: how large its biomes are.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPreset {
    private final int biomeCell;

    public WorldPreset(int biomeCell) { this.biomeCell = biomeCell; }

    public WorldDimensions createWorldDimensions() { return new WorldDimensions(biomeCell); }
}
