// Stand-in for the game's biome tags the mod checks.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Fixed member sets, fewer than the game's data-driven tags list.
 */
public final class BiomeTags {
    public static final TagKey<Biome> IS_JUNGLE = new TagKey<>(Set.of(Biomes.JUNGLE, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE));
    public static final TagKey<Biome> IS_FOREST = new TagKey<>(Set.of(Biomes.FOREST, Biomes.BIRCH_FOREST,
            Biomes.FLOWER_FOREST, Biomes.DARK_FOREST));
    public static final TagKey<Biome> IS_TAIGA = new TagKey<>(Set.of(Biomes.TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA));

    private BiomeTags() {}
}
