// Stand-in for Iris's main class: just what the Optimiser mod calls; not Iris's code.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.loading.FMLPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Iris {
    private static final Logger LOGGER = LoggerFactory.getLogger(Iris.class);

    private Iris() {
    }

    /** The shaderPack value of config/oculus.properties, or null when unset. */
    public static String getCurrentPackName() {
        Properties props = read(FMLPaths.CONFIGDIR.get().resolve("oculus.properties"));
        String pack = props.getProperty("shaderPack");
        return pack == null || pack.isBlank() ? null : pack.trim();
    }

    /** Loads the pack's options from shaderpacks/PACK.txt and logs them. */
    public static void reload() {
        if (!IrisApi.getInstance().isShaderPackInUse()) {
            return;
        }
        String pack = getCurrentPackName();
        // Iris rebuilds and applies the shader pack on reload, but this stub only reads
        // shaderpacks/PACK.txt and logs its keys, so nothing is compiled or drawn.
        Properties options = read(FMLPaths.GAMEDIR.get().resolve("shaderpacks").resolve(pack + ".txt"));
        LOGGER.info("[Iris stand-in] Reloaded shader pack '{}' with {} options: {}",
                pack, options.size(), new TreeMap<>(options));
    }

    private static Properties read(Path file) {
        Properties props = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                LOGGER.warn("[Iris stand-in] Could not read {}: {}", file, e.toString());
            }
        }
        return props;
    }
}
