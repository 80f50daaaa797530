package com.dorrilio.compat;

import com.dorrilio.Lang;
import com.dorrilio.DorriLio;
import com.dorrilio.config.OptimizerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Everything about shader behaviour, for Oculus/Iris and (best effort)
 * OptiFine.
 *
 * <p>A shader can be managed in two ways:
 * <ul>
 *   <li><b>Profiles</b> – the pack's own profiles, as loaded by
 *       {@link ShaderPackProfiles}</li>
 *   <li><b>Mod-derived</b> – a single shadow-quality slider for every
 *       shadow option the scanner found, and a single effect slider (0..4)
 *       for every other scanned option</li>
 * </ul>
 * Before writing, the current shaderpack's options file is <b>backed up once</b>
 * (Restore reverts it), and the user's own in-pack changes are detected and respected.
 * Changing options triggers a reload of the current shader pack via the loader.
 */
public final class ShaderCompat {

    /** Effect levels offered by the mod-derived effect slider. */
    public static final int EFFECT_LEVELS = 5;

    private static final String NO_ORIGINAL = "#AUTOOPT_NO_ORIGINAL";

    public enum Loader { NONE, OCULUS, OPTIFINE }

    private Loader loader = Loader.NONE;
    private boolean active;
    private String packName;

    private List<ShaderPackProfiles.Profile> profiles = List.of();
    private Set<String> managedKeys = Set.of();
    private Map<String, ShaderOptionScanner.Option> options = Map.of();
    private List<ShaderOptionScanner.Option> shadowOptions = List.of();
    private List<ShaderOptionScanner.Option> effectOptions = List.of();
    private String parsedSignature = "";

    private boolean forceReload;
    private Map<String, String> userValues; // lazily derived for the active pack

    // ------------------------------------------------------------------
    // Detection
    // ------------------------------------------------------------------

    public void refresh() {
        loader = detectLoader();
        boolean act = false;
        String pack = null;
        try {
            switch (loader) {
                case OCULUS -> { act = irisActive(); pack = irisPackName(); }
                case OPTIFINE -> { pack = optifinePackName(); act = pack != null; }
                default -> { }
            }
        } catch (Throwable t) {
            DorriLio.LOGGER.debug("[Optimiser] Shader detection: {}", t.toString());
        }
        // "OFF", "(internal)" and blank names mean no external pack is selected, so the shader is
        // treated as inactive.
        if (pack != null && (pack.isBlank() || pack.equalsIgnoreCase("OFF")
                || pack.equalsIgnoreCase("(internal)"))) pack = null;
        active = act && pack != null;
        packName = pack;
        // User values depend on the pack, so they are always rebuilt after detection.
        userValues = null;

        if (active) {
            Path p = packsDir().resolve(packName);
            long mtime = 0;
            try { mtime = Files.getLastModifiedTime(p).toMillis(); } catch (Throwable ignored) { }
            // Options are parsed again only when the pack name or its modification time changes.
            // If the time can't be read it is 0, so a later readable time still triggers a parse.
            String sig = packName + "@" + mtime;
            if (!sig.equals(parsedSignature)) {
                parsedSignature = sig;
                profiles = ShaderPackProfiles.load(p);
                managedKeys = ShaderPackProfiles.allKeys(profiles);
                options = ShaderOptionScanner.scan(p);
                List<ShaderOptionScanner.Option> sh = new ArrayList<>();
                List<ShaderOptionScanner.Option> fx = new ArrayList<>();
                for (ShaderOptionScanner.Option o : options.values()) {
                    (o.kind() == ShaderOptionScanner.Kind.SHADOW ? sh : fx).add(o);
                }
                shadowOptions = List.copyOf(sh);
                effectOptions = List.copyOf(fx);
                DorriLio.LOGGER.info(
                        "[Optimiser] Shader pack '{}' – {} profiles {} · shadow options {} · {} effect options {}",
                        packName, profiles.size(),
                        profiles.stream().map(ShaderPackProfiles.Profile::name).toList(),
                        sh.stream().map(ShaderOptionScanner.Option::name).toList(),
                        fx.size(), fx.stream().map(ShaderOptionScanner.Option::name).toList());
            }
        } else {
            profiles = List.of();
            managedKeys = Set.of();
            options = Map.of();
            shadowOptions = List.of();
            effectOptions = List.of();
            parsedSignature = "";
        }
    }

    private static Loader detectLoader() {
        ModList ml = ModList.get();
        // Either mod id means Iris's code is present, and Oculus and Iris share the same reload
        // and name APIs.
        if (ml != null && (ml.isLoaded("oculus") || ml.isLoaded("iris"))) return Loader.OCULUS;
        if (Reflect.classExists("net.optifine.Config") || Reflect.classExists("net.optifine.shaders.Shaders"))
            return Loader.OPTIFINE;
        return Loader.NONE;
    }

    private static boolean irisActive() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            return (Boolean) api.getMethod("isShaderPackInUse").invoke(inst);
        } catch (Throwable ignored) {
            // Without the API, fall back to the loader's properties file in the config directory.
            Properties p = irisProperties();
            // Falls back to the properties file when the Iris API can't be called. A missing file
            // or key counts as shaders off.
            return p != null && Boolean.parseBoolean(p.getProperty("enableShaders", "false"));
        }
    }

    private static String irisPackName() {
        // Both package names are tried, because older builds expose the class under the coderbot
        // package.
        for (String cls : new String[] {"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"}) {
            try {
                Object name = Reflect.callStatic(cls, "getCurrentPackName");
                if (name != null) return name.toString();
            } catch (Throwable ignored) { }
        }
        Properties p = irisProperties();
        return p == null ? null : p.getProperty("shaderPack");
    }

    /**
     * The freshest Iris properties file in the config directory —
     * whichever of {@code oculus.properties} and {@code iris.properties}
     * was modified last, so stale leftovers never win.
     */
    private static Properties irisProperties() {
        Path best = null;
        for (String n : new String[] {"oculus.properties", "iris.properties"}) {
            Path p = FMLPaths.CONFIGDIR.get().resolve(n);
            if (!Files.isRegularFile(p)) continue;
            try {
                if (best == null
                        || Files.getLastModifiedTime(p).compareTo(Files.getLastModifiedTime(best)) > 0) {
                    best = p;
                }
            } catch (Throwable ignored) { }
        }
        return best == null ? null : loadProps(best);
    }

    /** Best-effort OptiFine detection via its options file. */
    private static String optifinePackName() {
        Properties p = loadProps(FMLPaths.GAMEDIR.get().resolve("optionsshaders.txt"));
        return p == null ? null : p.getProperty("shaderPack");
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    public Loader loader() { return loader; }
    public boolean active() { return active; }
    public String packName() { return packName; }
    public int profileCount() { return profiles.size(); }

    /** Profile slider makes sense. */
    public boolean profilesAvailable() { return active && profiles.size() >= 2; }
    /** Shadow slider makes sense. */
    public boolean shadowsAvailable() {
        return active && !shadowOptions.isEmpty() && shadowLevels() >= 2;
    }
    /** Effect slider makes sense. */
    public boolean effectsAvailable() { return active && !effectOptions.isEmpty(); }
    /** Worth managing the shader at all. */
    public boolean manageable() { return profilesAvailable() || shadowsAvailable() || effectsAvailable(); }
    public int effectOptionCount() { return effectOptions.size(); }

    public int shadowLevels() {
        int n = 0;
        for (ShaderOptionScanner.Option o : shadowOptions) n = Math.max(n, allowed(o).size());
        // At most six shadow levels are offered, however many values the widest option has.
        return Math.min(6, n);
    }

    public List<String> shadowOptionNames() {
        return shadowOptions.stream().map(ShaderOptionScanner.Option::name).toList();
    }

    /** Human summary of what a shadow level sets, e.g. "Q 0.5, Dist 0.4, Res 1". */
    public String shadowDescription(int level) {
        // When this returns empty, the caller has no shadow options or gave a -1 "untouched"
        // level.
        if (level < 0 || shadowOptions.isEmpty()) return "";
        int levels = shadowLevels();
        StringBuilder sb = new StringBuilder();
        for (ShaderOptionScanner.Option o : shadowOptions) {
            if (sb.length() > 0) sb.append(", ");
            String v = ShaderOptionScanner.valueFor(allowed(o), level, levels);
            String n = o.name().toLowerCase(Locale.ROOT);
            String tag = n.contains("dist") ? "Dist " : n.contains("res") ? "Res " : "Q ";
            // Drops a trailing ".0", so "1.0" shows as "1".
            sb.append(tag).append(v.endsWith(".0") ? v.substring(0, v.length() - 2) : v);
        }
        return sb.toString();
    }

    public String profileName(int idx) {
        return (idx >= 0 && idx < profiles.size()) ? profiles.get(idx).name() : "?";
    }

    public String loaderName() {
        return switch (loader) {
            case OCULUS -> ModList.get() != null && ModList.get().isLoaded("oculus") ? "Oculus" : "Iris";
            case OPTIFINE -> Lang.t("shader.optifine");
            case NONE -> Lang.t("shader.none");
        };
    }

    /** The next apply must reload even if the txt already matches. */
    public void markReloadNeeded() { forceReload = true; }

    // ------------------------------------------------------------------
    // User-set semantics
    // ------------------------------------------------------------------

    private static boolean respect() {
        return OptimizerConfig.SHADER_RESPECT_CHOICES.get();
    }

    /** The user's effective value of an option: the in-pack change the mod
     * detected, else the original file, else its combo default. */
    private String userValue(ShaderOptionScanner.Option o) {
        // Cached per pack; refresh(), restoreBackup() and detectUserChanges() set it to null so it
        // is rebuilt. Precedence is the detected u.* value, then the original file, then the
        // option's default.
        Map<String, String> u = userValues;
        if (u == null) {
            u = new LinkedHashMap<>();
            Properties orig = originalProps();
            Properties state = loadState();
            for (ShaderOptionScanner.Option opt : options.values()) {
                String v = state.getProperty("u." + opt.name()); // detected user change
                if (v == null && orig != null) v = orig.getProperty(opt.name());
                u.put(opt.name(), v != null ? v.trim() : opt.def());
            }
            userValues = u;
        }
        return u.getOrDefault(o.name(), o.def());
    }

    /** Values an option may take: values at or below the user's own setting
     * (when user choices are respected, or for TASTE options), else all values. */
    private List<String> allowed(ShaderOptionScanner.Option o) {
        String uv = userValue(o);

        if (o.bool()) {
            // Anything other than "false", including a missing or odd value, counts as on.
            boolean userOn = !"false".equalsIgnoreCase(uv);
            // Without respect, a non-TASTE switch may still be turned on when its default is on,
            // even if the user switched it off.
            boolean mayBeOn = (!respect() && o.kind() != ShaderOptionScanner.Kind.TASTE)
                    ? userOn || "true".equalsIgnoreCase(o.def())
                    : userOn;
            return mayBeOn ? o.values() : List.of("false");
        }

        if (respect() || o.kind() == ShaderOptionScanner.Kind.TASTE) {
            double u = ShaderOptionScanner.num(uv);
            if (!Double.isNaN(u)) {
                List<String> out = new ArrayList<>();
                for (String v : o.values()) {
                    // The 1e-6 slack keeps a value that equals the user's own from being dropped
                    // by floating-point noise, e.g. 0.7 against 0.70000001.
                    if (ShaderOptionScanner.num(v) <= u + 1e-6) out.add(v);
                }
                // If every value is above the user's, the first combo value is kept so the list is
                // never empty for valueFor and clampToUser.
                return out.isEmpty() ? List.of(o.values().get(0)) : out;
            }
        }

        return o.values();
    }

    /**
     * The value a mod-derived <b>effect</b> option gets at effect level 0..4:
     * numeric options spread over their allowed values; on/off switches switch
     * on once the level reaches their "on at" strength, and only if the user's
     * own setting allows them to be on.
     */
    private String effectValue(ShaderOptionScanner.Option o, int level) {
        List<String> allowed = allowed(o);
        if (o.bool()) {
            // With EFFECT_LEVELS 5 the scale is 0..4, so onAt 0.6 rounds to 2.4 → 2 and the switch
            // turns on from level 2.
            boolean on = level >= Math.round(o.onAt() * (EFFECT_LEVELS - 1));
            return on && allowed.contains("true") ? "true" : "false";
        }
        return ShaderOptionScanner.valueFor(allowed, level, EFFECT_LEVELS);
    }

    /** Safety clamp: never write a value above the user's own (or combo max). */
    private String clampToUser(ShaderOptionScanner.Option o, String value) {
        List<String> allowed = allowed(o);
        if (o.bool()) return allowed.contains("true") ? value : "false";
        double v = ShaderOptionScanner.num(value);
        // A non-numeric value can't be ranked, so it passes through unchanged.
        if (Double.isNaN(v)) return value;
        String best = allowed.get(0);
        for (String a : allowed) {
            if (ShaderOptionScanner.num(a) <= v + 1e-6) best = a;
        }
        // The value is lowered only when it lies above the best allowed value. Anything at or
        // below it is kept as written, e.g. allowed [0.5, 1], value 2 → 1, value 0.7 → 0.7.
        return ShaderOptionScanner.num(best) < v ? best : value;
    }

    /** The pack's ORIGINAL options (backup, else the current txt) – null if unreadable. */
    private Properties originalProps() {
        Path b = Files.exists(backupPath()) ? backupPath() : legacyBackupPath();
        if (Files.exists(b)) {
            try {
                String content = Files.readString(b, StandardCharsets.ISO_8859_1);
                // A backup that begins with the marker means the pack had no options file before
                // the first write, so the original values are empty and every option falls back to
                // its combo default.
                if (content.startsWith(NO_ORIGINAL)) return new Properties();
                Properties p = new Properties();
                p.load(new StringReader(content));
                return p;
            } catch (Throwable t) { return null; }
        }
        return Files.isRegularFile(txtPath()) ? loadProps(txtPath()) : new Properties();
    }

    /** In-pack changes by the user since the mod's last write become the user's
     * own values (they're remembered so they're only "detected" once). */
    private void detectUserChanges(Properties txt) {
        Properties state = loadState();
        Properties orig = originalProps();

        // A pack we've already touched but without a state file: the on-disk
        // values are then the mod's own, so adopt them as written instead of
        // reading them as user choices.
        if (!Files.exists(statePath())
                && (Files.exists(backupPath()) || Files.exists(legacyBackupPath()))) {
            for (ShaderOptionScanner.Option o : options.values()) {
                String cur = txt.getProperty(o.name());
                if (cur != null) state.setProperty("w." + o.name(), cur.trim());
            }
            saveState(state);
            return;
        }

        boolean changed = false;
        for (ShaderOptionScanner.Option o : options.values()) {
            String key = o.name();
            String cur = txt.getProperty(key);
            String written = state.getProperty("w." + key);
            // A value the mod wrote and the user then changed becomes u.* and loses its w.* entry,
            // so the next scan treats it as never written and compares it against u.* instead.
            if (written != null) {
                // A key missing from the txt counts as the combo default, because that is what the
                // loader uses for it.
                String now = cur != null ? cur.trim() : o.def();
                if (!sameValue(now, written)) {
                    state.setProperty("u." + key, now);
                    state.remove("w." + key);
                    changed = true;
                }
                continue;
            }
            // Never written by the mod: any difference from the ORIGINAL file
            // that isn't already recorded is the user's own.
            if (cur == null || orig == null) continue;
            // A value counts as a new user change only if it differs from both the original and
            // the u.* value already recorded, so each change is logged once.
            if (!sameValue(cur, orig.getProperty(key, o.def()))
                    && !sameValue(cur, state.getProperty("u." + key))) {
                state.setProperty("u." + key, cur.trim());
                changed = true;
            }
        }
        if (changed) {
            saveState(state);
            // Clearing the cache makes allowed() and userValue() see the new u.* values in this
            // same apply.
            userValues = null;
            DorriLio.LOGGER.info(
                    "[Optimiser] Your own shader changes were detected and will be respected.");
        }
    }

    /** Remember what the mod wrote, so future reads can tell it from the user. */
    private void rememberWritten(Map<String, String> written) {
        Properties state = loadState();
        for (Map.Entry<String, String> e : written.entrySet()) {
            if (options.containsKey(e.getKey())) state.setProperty("w." + e.getKey(), e.getValue());
        }
        saveState(state);
    }

    private Path statePath() {
        // Any character outside [A-Za-z0-9._-] becomes "_", so the pack name is safe as a file
        // name; e.g. "My Pack+" → "My_Pack_.properties".
        String safe = packName == null ? "none" : packName.replaceAll("[^A-Za-z0-9._-]", "_");
        return FMLPaths.CONFIGDIR.get().resolve("dorrilio").resolve("shaders").resolve(safe + ".properties");
    }

    private Properties loadState() {
        // Without a pack there is no state file, so an empty Properties stands in and saveState
        // does nothing.
        Properties p = packName == null ? null : loadProps(statePath());
        return p == null ? new Properties() : p;
    }

    private void saveState(Properties p) {
        if (packName == null) return;
        try {
            Path f = statePath();
            Files.createDirectories(f.getParent());
            try (OutputStream out = Files.newOutputStream(f)) {
                p.store(out, "Raffman's Optimiser - w.* = written by the mod, u.* = your own choices");
            }
        } catch (Throwable t) {
            DorriLio.LOGGER.debug("[Optimiser] Shader state not saved: {}", t.toString());
        }
    }

    // ------------------------------------------------------------------
    // Paths, backup, write, reload
    // ------------------------------------------------------------------

    private static Path packsDir() {
        return FMLPaths.GAMEDIR.get().resolve("shaderpacks");
    }

    private Path txtPath() {
        return packsDir().resolve(packName + ".txt");
    }

    private Path backupPath() {
        return packsDir().resolve(packName + ".txt.raffopt-backup");
    }

    private Path legacyBackupPath() {
        return packsDir().resolve(packName + ".txt.autoopt-backup");
    }

    public String readTxt() {
        if (!active) return null;
        try {
            Path p = txtPath();
            return Files.isRegularFile(p) ? Files.readString(p, StandardCharsets.ISO_8859_1) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Write the given text as the pack's options file (null deletes it) and force a reload on next apply. */
    public void writeTxtRaw(String content) {
        if (packName == null) return;
        try {
            Path p = txtPath();
            if (content == null) {
                Files.deleteIfExists(p);
            } else {
                Files.writeString(p, content, StandardCharsets.ISO_8859_1);
            }
            forceReload = true;
            // Update the recorded written values to the new text, so these
            // edits aren't detected as changes on the next apply.
            Properties now = new Properties();
            if (content != null) now.load(new StringReader(content));
            Properties state = loadState();
            // Only keys the mod already wrote are updated. A key the new text drops falls back to
            // its default, or keeps its old value if the option is no longer scanned.
            for (String k : state.stringPropertyNames()) {
                if (!k.startsWith("w.")) continue;
                ShaderOptionScanner.Option o = options.get(k.substring(2));
                String v = now.getProperty(k.substring(2));
                state.setProperty(k, v != null ? v.trim()
                        : (o != null ? o.def() : state.getProperty(k)));
            }
            saveState(state);
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Could not write back shader options: {}", t.toString());
        }
    }

    /**
     * Apply the chosen profile, shadow and effect levels to the shaderpack's
     * options, respecting the user's own choices where configured. Backs the
     * pack up first, and reloads only when something changed – or a reload
     * is forced.
     *
     * @param profileIdx profile slider position, or -1 to keep untouched
     * @param shadowLevel shadow slider 0..shadowLevels()-1, or -1 to keep untouched
     * @param effectLevel effect slider 0..EFFECT_LEVELS-1, or -1 to keep untouched
     * @return true if a reload was performed
     */
    public boolean apply(int profileIdx, int shadowLevel, int effectLevel) {
        boolean useProfile = profileIdx >= 0 && profilesAvailable();
        boolean useShadow = shadowLevel >= 0 && shadowsAvailable();
        boolean useFx = effectLevel >= 0 && effectsAvailable();
        if (!useProfile && !useShadow && !useFx) return false;

        Path txt = txtPath();
        // A missing or unreadable txt is treated as empty, so every wanted value counts as a
        // change.
        Properties props = Files.isRegularFile(txt) ? loadProps(txt) : new Properties();
        if (props == null) props = new Properties();
        // User changes must be read before anything is clamped, because allowed() depends on them.
        detectUserChanges(props);

        Map<String, String> want = new LinkedHashMap<>();
        Set<String> keys = new LinkedHashSet<>();
        StringBuilder label = new StringBuilder();

        if (useProfile) {
            // Indexes past the end use the last profile.
            ShaderPackProfiles.Profile profile = profiles.get(Math.min(profileIdx, profiles.size() - 1));
            want.putAll(profile.options());
            // Every key any profile sets is managed, so keys the chosen profile leaves out are
            // removed and fall back to the pack's defaults.
            keys.addAll(managedKeys);
            label.append(profile.name());
        }
        if (useShadow) {
            int levels = shadowLevels();
            for (ShaderOptionScanner.Option o : shadowOptions) {
                want.put(o.name(), ShaderOptionScanner.valueFor(allowed(o), shadowLevel, levels));
                keys.add(o.name());
            }
            label.append(" + shadows ").append(shadowLevel + 1);
        }
        if (useFx) {
            int lvl = Math.min(effectLevel, EFFECT_LEVELS - 1);
            for (ShaderOptionScanner.Option o : effectOptions) {
                want.put(o.name(), effectValue(o, lvl));
                keys.add(o.name());
            }
            label.append(" + effects ").append(lvl + 1);
        }

        // When user choices are respected (and always for TASTE options),
        // never exceed the user's own values.
        for (Map.Entry<String, String> e : want.entrySet()) {
            ShaderOptionScanner.Option o = options.get(e.getKey());
            // Options unknown to the scanner, such as profile-only keys, are never clamped.
            if (o == null || !(respect() || o.kind() == ShaderOptionScanner.Kind.TASTE)) continue;
            e.setValue(clampToUser(o, e.getValue()));
        }

        boolean same = true;
        for (String key : keys) {
            if (!sameValue(want.get(key), props.getProperty(key))) { same = false; break; }
        }
        // Nothing is written and no reload happens unless a value differs or a reload was forced,
        // e.g. after writeTxtRaw or Restore.
        if (same && !forceReload) return false;

        if (!same) {
            try {
                // The backup must come before the first write so it holds the pristine file.
                backupOnce(txt);
                for (String key : keys) props.remove(key);
                for (Map.Entry<String, String> e : want.entrySet()) props.setProperty(e.getKey(), e.getValue());
                try (var out = Files.newOutputStream(txt)) {
                    props.store(out, "Raffman's Optimiser - " + label.toString().trim());
                }
                // The written values must be recorded so the next detectUserChanges can tell them
                // from user edits.
                rememberWritten(want);
            } catch (Throwable t) {
                DorriLio.LOGGER.warn("[Optimiser] Could not write shader options: {}", t.toString());
                // If the write fails, forceReload stays set, so the next apply tries again.
                return false;
            }
        }
        forceReload = false;
        return reload();
    }

    /** Equal option values: numerically when both sides are numbers. */
    private static boolean sameValue(String a, String b) {
        // Null equals only null, so a missing key never matches a value.
        if (a == null || b == null) return a == null && b == null;
        if (ShaderOptionScanner.sameNumber(a, b)) return true;
        return a.trim().equalsIgnoreCase(b.trim());
    }

    /** Copy the pristine options file once (under the "no original" marker when
     * the pack had no txt of its own, so Restore can delete what was created). */
    private void backupOnce(Path txt) throws IOException {
        Path b = backupPath();
        try {
            // The legacy backup counts as the backup too, so the first pristine copy is never
            // overwritten by a file the mod has already changed.
            if (Files.exists(b) || Files.exists(legacyBackupPath())) return;
            if (Files.isRegularFile(txt)) {
                Files.copy(txt, b);
            } else {
                // The marker lets Restore tell "delete the txt" apart from "copy the backup back",
                // since a missing original can't be copied.
                Files.writeString(b, NO_ORIGINAL + "\n", StandardCharsets.ISO_8859_1);
            }
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Backup failed: {}", t.toString());
            // No write without a backup, or Restore could never bring the original back.
            throw t;
        }
    }

    /**
     * Revert the touched pack to its original options (restore the backup,
     * delete the txt if the pack had none) and reload. True if a backup
     * existed and was restored.
     */
    public boolean restoreBackup() {
        if (packName == null) return false;
        Path b = Files.exists(backupPath()) ? backupPath() : legacyBackupPath();
        if (!Files.exists(b)) return false;
        try {
            String content = Files.readString(b, StandardCharsets.ISO_8859_1);
            if (content.startsWith(NO_ORIGINAL)) {
                Files.deleteIfExists(txtPath()); // pack had no txt originally
            } else {
                Files.copy(b, txtPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The backup and state are deleted only after the txt is reverted, so a failure part
            // way keeps the backup for another try.
            Files.deleteIfExists(b);
            // With the txt reverted, the recorded state must be forgotten too.
            Files.deleteIfExists(statePath());
            userValues = null;
            if (active) reload();
            else forceReload = true; // pack not active: reload on next apply
            return true;
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Restore failed: {}", t.toString());
            return false;
        }
    }

    /** Ask the loader to reload the current shaderpack (settings apply). */
    private boolean reload() {
        if (loader == Loader.OCULUS) {
            // Preferred way: the public API; otherwise the loader's own reload method.
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                Object inst = api.getMethod("getInstance").invoke(null);
                Object cfg = api.getMethod("getConfig").invoke(inst);
                Class<?> cfgItf = Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig");
                cfgItf.getMethod("setShadersEnabledAndApply", boolean.class).invoke(cfg, true);
                return true;
            } catch (Throwable t) {
                DorriLio.LOGGER.debug("[Optimiser] Iris API reload failed, trying directly: {}", t.toString());
            }
            for (String cls : new String[] {"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"}) {
                try {
                    Reflect.callStatic(cls, "reload");
                    return true;
                } catch (Throwable ignored) { }
            }
            DorriLio.LOGGER.warn("[Optimiser] Shader reload not possible – settings apply after the shaders are reloaded.");
            return false;
        }
        if (loader == Loader.OPTIFINE) {
            boolean ok = false;
            // Both methods are tried in turn, and one success is enough.
            for (String m : new String[] {"loadShaderPack", "uninit"}) {
                try {
                    Reflect.callStatic("net.optifine.shaders.Shaders", m);
                    ok = true;
                } catch (Throwable ignored) { }
            }
            return ok;
        }
        return false;
    }

    private static Properties loadProps(Path p) {
        if (!Files.isRegularFile(p)) return null;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(p)) {
            props.load(in);
            return props;
        } catch (Throwable t) {
            return null;
        }
    }
}
