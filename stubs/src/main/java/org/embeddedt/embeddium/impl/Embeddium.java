// Stand-in for Embeddium's main class: just what the Optimiser mod calls; not Embeddium's code.
package org.embeddedt.embeddium.impl;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import org.embeddedt.embeddium.impl.gui.EmbeddiumOptions;
import net.neoforged.fml.loading.FMLPaths;
import org.slf4j.LoggerFactory;

public final class Embeddium {
    private static EmbeddiumOptions options;

    private Embeddium() {
    }

    /** Loaded from config/embeddium-options.json on first call; the same object after that. */
    public static synchronized EmbeddiumOptions options() {
        if (options == null) {
            Path file = FMLPaths.CONFIGDIR.get().resolve("embeddium-options.json");
            EmbeddiumOptions loaded = null;
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file)) {
                    loaded = new Gson().fromJson(in, EmbeddiumOptions.class);
                } catch (IOException | JsonParseException e) {
                    LoggerFactory.getLogger(Embeddium.class)
                            .warn("[Embeddium stand-in] Could not read {}: {}", file, e.toString());
                }
            }
            if (loaded == null) {
                loaded = new EmbeddiumOptions();
            }
            if (loaded.performance == null) {
                loaded.performance = new EmbeddiumOptions.PerformanceSettings();
            }
            options = loaded;
        }
        return options;
    }
}
