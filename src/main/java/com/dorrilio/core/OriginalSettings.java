/*
 * Keeps a one-time snapshot of the player's own settings on disk so they can be put back later.
 * Data is read lazily, once per instance, from original.json by load(). exists() reports whether a
 * vanilla snapshot is present, and captureIfMissing() records a new one only when it is not.
 * addEmbeddium merges in per-option original values, keeping the first value seen for each key.
 * restoreVanilla pushes the snapshot back through SettingsApplier and the game Options, while
 * forget() drops both the in-memory copy and the file.
 */
package com.dorrilio.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorrilio.DorriLio;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Captures the player's original settings into
 * {@code config/dorrilio/original.json} (set only once) so they
 * can be restored later. Also keeps Embeddium's original per-option values.
 */
public final class OriginalSettings {

    /**
     * The shape Gson reads and writes; fields absent from the JSON keep these defaults because
     * Gson builds the object through its no-argument constructor.
     */
    static final class Data {
        QualityConfig vanilla;
        int simulationDistance = 12;
        int framerateLimit = 120;
        boolean vsync = true;
        LinkedHashMap<String, String> embeddium = new LinkedHashMap<>();
        /**
         * Capture time in epoch milliseconds.
         */
        long time;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private Data data;
    /**
     * Set before the read is attempted, so a missing or broken file is looked at only once;
     * forget() does not reset it, so the deleted file is not read again.
     */
    private boolean loaded;

    private Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("dorrilio").resolve("original.json");
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        Path p = file();
        // No file leaves data null, so exists() is false and the next captureIfMissing() records a
        // fresh snapshot.
        if (!Files.isRegularFile(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which is treated the same as no snapshot.
            data = GSON.fromJson(r, Data.class);
        } catch (Throwable t) {
            // An unparsable file counts as absent and is overwritten by the next capture.
            data = null;
        }
    }

    /**
     * A file without the vanilla block also counts as absent.
     */
    public boolean exists() { load(); return data != null && data.vanilla != null; }

    /** Capture once (if not already present). */
    public void captureIfMissing() {
        if (exists()) return;
        try {
            Options o = Minecraft.getInstance().options;
            Data d = new Data();
            // Reads the live options, so this must run before anything else changes them;
            // otherwise the already-changed values are recorded as the originals.
            d.vanilla = SettingsApplier.snapshotVanilla();
            d.simulationDistance = o.simulationDistance().get();
            d.framerateLimit = o.framerateLimit().get();
            d.vsync = o.enableVsync().get();
            d.time = System.currentTimeMillis();
            this.data = d;
            save();
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Could not save original settings: {}", t.toString());
        }
    }

    /** Embeddium: the ORIGINAL value for each option. */
    public void addEmbeddium(Map<String, String> old) {
        if (old == null || old.isEmpty()) return;
        captureIfMissing();
        // Still null when the capture above threw, so there is nothing to merge into.
        if (data == null) return;
        for (Map.Entry<String, String> e : old.entrySet()) {
            // putIfAbsent keeps the first value, e.g. {"x":"a"} then {"x":"b"} leaves "a" stored.
            data.embeddium.putIfAbsent(e.getKey(), e.getValue()); // only the FIRST time per option
        }
        save();
    }

    /**
     * Returns a copy, so callers cannot change the stored map; returns an immutable empty map when
     * nothing has been captured.
     */
    public Map<String, String> embeddium() { return exists() ? new LinkedHashMap<>(data.embeddium) : Map.of(); }

    /**
     * Restore the original vanilla settings; returns false if none were captured.
     */
    public boolean restoreVanilla(SettingsApplier applier) {
        if (!exists()) return false;
        Options o = Minecraft.getInstance().options;
        // Works on a copy, so clearing the shader and DH fields below leaves the stored snapshot
        // intact.
        QualityConfig q = data.vanilla.copy();
        // Shaders/DH: manual (do not reset automatically)
        q.shaderProfile = -1; q.shadowLevel = -1; q.dhDistance = -1; q.dhQuality = -1;
        applier.apply(q);
        try {
            // Clamped to 5 … maxDistance(), e.g. a stored 40 on a 16-chunk heap becomes 16, and a
            // stored 2 becomes 5.
            o.simulationDistance().set(Math.max(5, Math.min(SettingsApplier.maxDistance(), data.simulationDistance)));
            o.framerateLimit().set(Math.max(10, Math.min(260, data.framerateLimit)));
            // The same 10 … 260 clamp is applied to the window's limit as well as to the option.
            Minecraft.getInstance().getWindow().setFramerateLimit(Math.max(10, Math.min(260, data.framerateLimit)));
            o.enableVsync().set(data.vsync);
            // Writes the options file; if anything in this block threw, the method still reports
            // true.
            o.save();
        } catch (Throwable t) { /* best effort */ }
        return true;
    }

    public void forget() { data = null; try { Files.deleteIfExists(file()); } catch (Throwable ignored) {} }

    private void save() {
        try {
            Path p = file();
            Files.createDirectories(p.getParent());
            try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) { GSON.toJson(data, w); }
        } catch (Throwable t) { DorriLio.LOGGER.warn("[Optimiser] original.json: {}", t.toString()); }
    }
}
