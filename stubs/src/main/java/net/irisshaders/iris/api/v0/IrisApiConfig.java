// Stand-in for Iris's public API config: just what the Optimiser mod calls; not Iris's code.
package net.irisshaders.iris.api.v0;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.irisshaders.iris.Iris;
import net.neoforged.fml.loading.FMLPaths;

public class IrisApiConfig {

    /** Writes enableShaders into config/oculus.properties (other keys kept), then reloads. */
    public void setShadersEnabledAndApply(boolean enabled) {
        Properties props = load();
        props.setProperty("enableShaders", String.valueOf(enabled));
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Iris.reload();
    }

    static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("oculus.properties");
    }

    /** The settings file, read fresh; missing or unreadable = empty. */
    static Properties load() {
        Properties props = new Properties();
        Path file = file();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException ignored) {
            }
        }
        return props;
    }
}
