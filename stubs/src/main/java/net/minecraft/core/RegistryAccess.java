// Stand-in for the game's registry access: the world presets.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /**
     * Only the world-preset registry exists here, holding two presets; asking for any other
     * registry, biomes included, throws.
     */
    private RegistryAccess() {
        registries.put(Registries.WORLD_PRESET, new Registry<WorldPreset>()
                .add(WorldPresets.NORMAL, new WorldPreset(256))
                .add(WorldPresets.LARGE_BIOMES, new WorldPreset(1024)));
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<E>> key) {
        Registry<?> r = registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) r;
    }
}
