// Stand-in for the game's server world: the plain terrain, biome search, day time and weather.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class ServerLevel {
    private final long seed;
    private final WorldDimensions dimensions;
    private long dayTime;
    private boolean raining;

    public ServerLevel(long seed, WorldDimensions dimensions) {
        this.seed = seed;
        this.dimensions = dimensions;
    }

    public void setDayTime(long time) { dayTime = time; }

    /**
     * Only the rain flag is kept; the durations and thunder are ignored, unlike the game.
     */
    public void setWeatherParameters(int clearTime, int rainTime, boolean rain, boolean thunder) { raining = rain; }

    public int getHeight(Heightmap.Types type, int x, int z) { return dimensions.height(seed, type, x, z); }

    public ChunkAccess getChunk(int x, int z) { return new ChunkAccess(x, z); }

    /** The nearest grid position (step apart) within the radius whose biome passes the test, or null. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos origin, int radius,
                                                           int step, int verticalStep) {
        // verticalStep is ignored: only x and z are searched, with y set to the surface height,
        // while the game also steps through heights.
        Pair<BlockPos, Holder<Biome>> best = null;
        long bestD = Long.MAX_VALUE;
        int n = radius / Math.max(1, step);
        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                int x = origin.getX() + i * step, z = origin.getZ() + j * step;
                long d = (long) (x - origin.getX()) * (x - origin.getX()) + (long) (z - origin.getZ()) * (z - origin.getZ());
                if (d > (long) radius * radius || d >= bestD) continue;
                Holder<Biome> b = dimensions.biome(seed, x, z);
                if (test.test(b)) {
                    bestD = d;
                    best = Pair.of(new BlockPos(x, getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z), b);
                }
            }
        }
        return best;
    }
}
