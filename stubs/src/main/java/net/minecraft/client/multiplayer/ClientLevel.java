// Stand-in for the game's client world: the same plain terrain as its server's.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class ClientLevel {
    private final long seed;
    private final WorldDimensions dimensions;

    public ClientLevel(long seed, WorldDimensions dimensions) {
        this.seed = seed;
        this.dimensions = dimensions;
    }

    public int getHeight(Heightmap.Types type, int x, int z) { return dimensions.height(seed, type, x, z); }

    public Holder<Biome> getBiome(BlockPos pos) { return dimensions.biome(seed, pos.getX(), pos.getZ()); }

    /** Closes the connection; Minecraft.disconnect then leaves the level. */
    public void disconnect() {}
}
