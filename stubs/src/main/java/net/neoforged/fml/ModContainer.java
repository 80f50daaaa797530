// Stand-in for NeoForge's mod container: the mod's extension points and its config.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public <T> void registerExtensionPoint(Class<T> type, T point) { extensions.put(type, point); }

    public <T> Optional<T> getCustomExtension(Class<T> type) { return Optional.ofNullable(type.cast(extensions.get(type))); }

    /** Loads the config from config/MODID-TYPE.toml, as the loader does at registration. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // Server configs land in config/ too, while NeoForge keeps them in each world's
        // serverconfig folder.
        spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase() + ".toml"));
    }
}
