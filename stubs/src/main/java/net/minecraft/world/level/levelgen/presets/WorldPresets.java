// Stand-in for the game's world preset keys.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.WorldDimensions;

/**
 * Only the normal and large-biomes keys exist here; the game also defines flat, amplified and
 * debug.
 */
public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("normal"));
    public static final ResourceKey<WorldPreset> LARGE_BIOMES = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("large_biomes"));

    private WorldPresets() {}

    public static WorldDimensions createNormalWorldDimensions(RegistryAccess registries) {
        return registries.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(NORMAL).value().createWorldDimensions();
    }
}
