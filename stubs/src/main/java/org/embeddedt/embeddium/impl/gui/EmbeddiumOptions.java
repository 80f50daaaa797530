// Stand-in for Embeddium's options: just what the Optimiser mod calls; not Embeddium's code.
package org.embeddedt.embeddium.impl.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.GsonBuilder;
import net.neoforged.fml.loading.FMLPaths;

public class EmbeddiumOptions {
    public PerformanceSettings performance = new PerformanceSettings();

    public static class PerformanceSettings {
        public boolean useEntityCulling;
        public boolean useFogOcclusion;
        public boolean useBlockFaceCulling;
        public boolean animateOnlyVisibleTextures;
        public boolean alwaysDeferChunkUpdates;
    }

    /** Writes the options to config/embeddium-options.json as pretty JSON. */
    public static void writeToDisk(EmbeddiumOptions options) throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve("embeddium-options.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(options));
    }
}
