/*
 * Persists saved profiles and a run history in profiles.json. Profiles are keyed by string and
 * kept in insertion order, with the newest last and at most 40 entries; the history keeps at most
 * 25 runs. Every public method first calls ensureLoaded(), which reads the file once per instance.
 * Every mutator then rewrites the whole file through save(). history() hands back a reversed copy,
 * so callers see the newest run first without disturbing the stored order.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/** Saved results per key and a run history, on disk (config/dorrilio/profiles.json). */
public final class ProfileStore {

    /**
     * get() treats an entry whose config is null as missing.
     */
    public static final class SavedProfile {
        public QualityConfig config; public float fps; public float low1;
        public String summary; public long time;
        public boolean reachable;
    }

    /** A run for the history. */
    public static final class HistoryEntry {
        public long time; public String place; public String mode; public String summary;
        public float fps; public float low1; public boolean benchmark;
        public String cpu; public String gpu;
        public int target; public int rdSetting; public List<String> log = new ArrayList<>();
        public String shader;
        public boolean reachable;
        public float[] timeline;
    }

    private static final class Data {
        /**
         * Written into the file but not checked when loading.
         */
        int version = 2;
        LinkedHashMap<String, SavedProfile> profiles = new LinkedHashMap<>();
        ArrayList<HistoryEntry> history = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MAX_ENTRIES = 40, MAX_HISTORY = 25;

    /**
     * Starts empty, so every method works when no file exists yet.
     */
    private Data data = new Data();
    private boolean loaded;

    private Path file() { return FMLPaths.CONFIGDIR.get().resolve("dorrilio").resolve("profiles.json"); }

    public void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        Path p = file();
        if (!Files.isRegularFile(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            Data d = GSON.fromJson(r, Data.class);
            // A null result (for example from an empty file) or a missing profiles map is ignored,
            // and the empty default is kept.
            if (d != null && d.profiles != null) {
                // Files without a history array get an empty list, so addHistory can append.
                if (d.history == null) d.history = new ArrayList<>();
                data = d;
            }
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] profiles.json unreadable, starting fresh: {}", t.toString());
            // Starts over empty; the next save overwrites the unreadable file.
            data = new Data();
        }
    }

    /** Look up a saved profile; null if missing or without config. */
    public SavedProfile get(String key) {
        ensureLoaded();
        SavedProfile p = data.profiles.get(key);
        return (p != null && p.config != null) ? p : null;
    }

    /** Re-insert so the most recent is last; the oldest entries are dropped over the limit. */
    public void put(String key, SavedProfile sp) {
        ensureLoaded();
        // Removing first matters because LinkedHashMap.put on an existing key keeps its old
        // position; remove-then-put moves the key to the end.
        data.profiles.remove(key);
        data.profiles.put(key, sp);
        Iterator<String> it = data.profiles.keySet().iterator();
        // The iterator starts at the oldest key, e.g. 41 entries after an insert drop only the
        // first one; the new key sits last and survives.
        while (data.profiles.size() > MAX_ENTRIES && it.hasNext()) { it.next(); it.remove(); }
        save();
    }

    public void addHistory(HistoryEntry e) {
        ensureLoaded();
        // Appended at the end; the loop then removes from index 0, so 26 entries lose the oldest
        // run.
        data.history.add(e);
        while (data.history.size() > MAX_HISTORY) data.history.remove(0);
        save();
    }

    /** The run log, newest first. */
    public List<HistoryEntry> history() {
        ensureLoaded();
        // Copied before reversing, so the stored list stays oldest-first.
        List<HistoryEntry> out = new ArrayList<>(data.history);
        Collections.reverse(out);
        return out;
    }

    public void clearHistory() { ensureLoaded(); data.history.clear(); save(); }

    /**
     * Clears only the profiles; the history is kept.
     */
    public void clear() { ensureLoaded(); data.profiles.clear(); save(); }

    public int size() { ensureLoaded(); return data.profiles.size(); }

    /**
     * Rewrites the whole file; failures are only logged, and the in-memory data stays as changed.
     */
    private void save() {
        try {
            Path p = file();
            Files.createDirectories(p.getParent());
            try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) { GSON.toJson(data, w); }
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Could not save profiles.json: {}", t.toString());
        }
    }
}
