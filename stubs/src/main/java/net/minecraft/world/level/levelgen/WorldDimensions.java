// Stand-in for the game's world dimensions: a plain terrain whose height and biome are simple functions of (x, z).
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The game's WorldDimensions has no height or biome methods; here both are computed straight from
 * the seed and the x and z position.
 */
public final class WorldDimensions {
    /** Biomes by weight: each cell picks one from this list. */
    private static final List<ResourceKey<Biome>> WEIGHTED = List.of(
            Biomes.PLAINS, Biomes.PLAINS, Biomes.PLAINS, Biomes.PLAINS, Biomes.DESERT, Biomes.DESERT,
            Biomes.SAVANNA, Biomes.SAVANNA, Biomes.SNOWY_PLAINS, Biomes.FOREST, Biomes.FOREST, Biomes.FOREST,
            Biomes.BIRCH_FOREST, Biomes.BIRCH_FOREST, Biomes.FLOWER_FOREST, Biomes.TAIGA, Biomes.TAIGA,
            Biomes.OLD_GROWTH_SPRUCE_TAIGA, Biomes.DARK_FOREST, Biomes.JUNGLE, Biomes.SPARSE_JUNGLE,
            Biomes.BAMBOO_JUNGLE, Biomes.MANGROVE_SWAMP, Biomes.CHERRY_GROVE, Biomes.PLAINS);
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new HashMap<>();

    private final int biomeCell;

    public WorldDimensions(int biomeCell) { this.biomeCell = biomeCell; }

    public int biomeCell() { return biomeCell; }

    public Holder<Biome> biome(long seed, int x, int z) {
        long cx = Math.floorDiv(x, biomeCell), cz = Math.floorDiv(z, biomeCell);
        long h = seed ^ (cx * 0x9E3779B97F4A7C15L) ^ (cz * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        ResourceKey<Biome> key = WEIGHTED.get((int) Math.floorMod(h, WEIGHTED.size()));
        synchronized (HOLDERS) {
            return HOLDERS.computeIfAbsent(key, k -> new Holder<>(k, new Biome()));
        }
    }

    /** Ground height, plus the trees of wooded biomes for MOTION_BLOCKING. */
    public int height(long seed, Heightmap.Types type, int x, int z) {
        double phase = (seed % 1000) / 100.0;
        int ground = 68 + (int) Math.round(10 * Math.sin(x / 140.0 + phase) + 7 * Math.cos(z / 95.0 - phase));
        if (type != Heightmap.Types.MOTION_BLOCKING) return ground;
        Holder<Biome> b = biome(seed, x, z);
        boolean wooded = b.is(BiomeTags.IS_JUNGLE) || b.is(BiomeTags.IS_FOREST) || b.is(BiomeTags.IS_TAIGA)
                || b.is(Biomes.MANGROVE_SWAMP) || b.is(Biomes.CHERRY_GROVE);
        return ground + (wooded ? 12 : 0);
    }
}
