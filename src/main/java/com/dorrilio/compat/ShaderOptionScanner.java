package com.dorrilio.compat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans a shader pack's GLSL source for the tweakable {@code #define} /
 * {@code const} options and classifies each by what it costs.
 *
 * <p>Works on the raw shaderpack — the {@code .zip} itself, or an extracted
 * folder. Everything here is best-effort: read failures are swallowed and
 * whatever parsed so far is classified; nothing throws.
 *
 * <p>Three kinds of tweak:
 * <ul>
 *   <li>{@link Kind#SHADOW} — shadow map resolution / distance and similar
 *       numeric shadow quality options.</li>
 *   <li>{@link Kind#EFFECT} — expensive effects (volumetric light, SSR,
 *       raytracing, heavy reflections…), classified light/medium/heavy by name.</li>
 *   <li>{@link Kind#TASTE} — whole-effect switches that are a matter of preference
 *       rather than a plain fps win (motion blur, depth of field).</li>
 * </ul>
 */
public final class ShaderOptionScanner {

    public enum Kind { SHADOW, EFFECT, TASTE }

    /** One tweakable option: its GLSL {@code define} name, kind, and — when numeric —
     *  the values its {@code //[...]} annotation lists, sorted ascending. */
    public record Option(
            String name,
            Kind kind,
            /** true for a {@code #define X} boolean toggle; false for a numeric define. */
            boolean bool,
            /** the default literal as written in the source (for restoring on "off"). */
            String def,
            /** The value options, sorted ascending; {@code false, true} for bool toggles. */
            List<String> values,
            /** cost weight 0.25/0.5/0.75 for boolean toggles; 0 for numeric options. */
            double onAt) {}

    // === Regexes ===
    // `const int|float NAME = VALUE ; // [v1 v2 ...]`  /  `#define NAME VALUE // [v1 v2 ...]`
    // The trailing bracket list is what makes a define tweakable; an un-annotated
    // numeric define is a fixed constant and is skipped.
    private static final Pattern CONST = Pattern.compile(
            "(?m)^\\s*const\\s+(?:int|float)\\s+(\\w+)\\s*=\\s*([-0-9.]+)f?\\s*;\\s*//\\s*\\[([^\\]]+)\\]");
    private static final Pattern DEFINE = Pattern.compile(
            "(?m)^\\s*#define\\s+(\\w+)\\s+([-0-9.]+)f?\\s*//\\s*\\[([^\\]]+)\\]");
    // Boolean toggle: `#define NAME` when on, `// #define NAME` when off. No bracket
    // annotation is required; the identifier must end the line (only an optional
    // trailing comment is allowed).
    private static final Pattern BOOL = Pattern.compile(
            "(?m)^\\s*(//\\s*)?#define\\s+([A-Za-z_][A-Za-z0-9_]*)[ \\t]*(?://.*)?$");

    /** Total bytes of shader text read per pack (24 MiB). */
    private static final long MAX_BYTES = 24L * 1024 * 1024;

    private ShaderOptionScanner() {}

    /**
     * Scans {@code pack} (the {@code .zip} or an extracted folder) and returns the
     * tweakable options it found, keyed by name.
     * Best-effort: any failure yields whatever parsed so far.
     */
    public static Map<String, Option> scan(Path pack) {
        // 1) Gather shader source text (bounded, glsl/fsh/vsh/gsh/csh/inc only).
        // Keep the first definition of each name; later duplicates are skipped.
        Map<String, Raw> raw = new LinkedHashMap<>();
        try {
            if (Files.isDirectory(pack)) {
                // The walk stops six levels below the pack folder, and the sorted order makes
                // which duplicate definition wins the same on every run.
                try (var s = Files.walk(pack, 6)) {
                    long budget = MAX_BYTES;
                    for (Path p : s.filter(Files::isRegularFile)
                            .filter(f -> isShaderFile(f.toString())).sorted().toList()) {
                        // The budget is checked before each read, so the last file read can push
                        // the total past MAX_BYTES by up to its own size.
                        if (budget <= 0) break;
                        byte[] data = Files.readAllBytes(p);
                        budget -= data.length;
                        // ISO-8859-1 maps every byte to a char, so a file that is not valid UTF-8
                        // still decodes instead of throwing.
                        parse(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1), raw);
                    }
                }
            } else if (Files.isRegularFile(pack)) {
                try (var zip = new java.util.zip.ZipFile(pack.toFile())) {
                    long budget = MAX_BYTES;
                    var en = zip.entries();
                    // Zip entries are taken in archive order, not sorted, so for a zip the first
                    // definition is the first one stored.
                    while (en.hasMoreElements() && budget > 0) {
                        var e = en.nextElement();
                        if (e.isDirectory() || !isShaderFile(e.getName())) continue;
                        try (var in = zip.getInputStream(e)) {
                            byte[] data = in.readAllBytes();
                            budget -= data.length;
                            parse(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1), raw);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // ALLOWLIST: only the defines the pack surfaces in a shaders.properties
        // screen/sliders menu count as user options. shadowMapResolution and
        // shadowDistance always count, even outside a menu. If no menu could be
        // read, every parsed define goes on to classification.
        Set<String> menu = menuOptions(pack);
        // 2) Classify each surviving define.
        Map<String, Option> out = new LinkedHashMap<>();
        for (Raw r : raw.values()) {
            // These two names pass the menu filter even when a menu exists but does not list them.
            boolean builtin = r.name.equals("shadowMapResolution") || r.name.equals("shadowDistance");
            // An empty menu means no shaders.properties menu was read, so every parsed define is
            // classified.
            if (!menu.isEmpty() && !builtin && !menu.contains(r.name)) continue;
            Option o = classify(r.name, r.bool, r.def, r.values);
            if (o != null) out.put(o.name(), o);
        }
        return out;
    }

    /** One `#define`/`const` as first seen in the source. */
    private record Raw(String name, boolean bool, String def, List<String> values) {}

    private static boolean isShaderFile(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".glsl") || n.endsWith(".fsh") || n.endsWith(".vsh")
                || n.endsWith(".gsh") || n.endsWith(".csh") || n.endsWith(".inc");
    }

    /** Adds the first definition of each define found in {@code text} into {@code out}. */
    static void parse(String text, Map<String, Raw> out) {
        // CONST runs before DEFINE, and both run before BOOL, so a numeric definition of a name
        // always beats a boolean one in the same text.
        for (Pattern p : new Pattern[]{CONST, DEFINE}) {
            Matcher m = p.matcher(text);
            while (m.find()) {
                String name = m.group(1);
                if (out.containsKey(name)) continue; // first def wins
                List<String> values = new ArrayList<>();
                for (String v : m.group(3).trim().split("\\s+")) {
                    // Only a lowercase trailing f is stripped here; an uppercase F makes the entry
                    // fail to parse and it is dropped.
                    String clean = v.endsWith("f") ? v.substring(0, v.length() - 1) : v;
                    try {
                        Double.parseDouble(clean);
                        // dedupe numerically (e.g. "0" vs "0.0")
                        if (values.stream().noneMatch(x -> sameNumber(x, clean))) values.add(clean);
                    } catch (NumberFormatException ignored) {
                        // a non-numeric entry is dropped
                    }
                }
                // A list with fewer than two numeric values offers no choice, so the define is not
                // recorded and a later BOOL match or file can still claim the name.
                if (values.size() >= 2) {
                    values.sort(java.util.Comparator.comparingDouble(Double::parseDouble));
                    out.put(name, new Raw(name, false, m.group(2), values));
                }
            }
        }
        Matcher m = BOOL.matcher(text);
        while (m.find()) {
            String name = m.group(2);
            if (out.containsKey(name)) continue;
            // The default is "true" when the line is live and "false" when it is commented out
            // with a leading //.
            out.put(name, new Raw(name, true, m.group(1) == null ? "true" : "false", List.of("false", "true")));
        }
    }

    /**
     * Gathers the DEFINE names the pack's {@code shaders.properties} surfaces as
     * {@code screen}/{@code sliders} menu entries — the creator's curated list of
     * user options. Returns an empty set if the file is absent or no menu lines
     * parsed.
     */
    private static Set<String> menuOptions(Path pack) {
        Set<String> out = new HashSet<>();
        try {
            String text = ShaderPackProfiles.readShadersProperties(pack);
            if (text == null) return out;
            // Join backslash-continued lines so a wrapped menu is one logical line.
            StringBuilder logical = new StringBuilder();
            for (String rawLine : text.split("\\r?\\n")) {
                String line = rawLine.trim();
                // A trailing backslash joins this line with the next one so a wrapped menu is read
                // as one logical line.
                if (line.endsWith("\\")) {
                    logical.append(line, 0, line.length() - 1).append(' ');
                    continue;
                }
                logical.append(line);
                String l = logical.toString().trim();
                logical.setLength(0);
                // Matching on the prefix covers keys such as screen.NAME and sliders as well as
                // plain screen.
                if (l.startsWith("screen") || l.startsWith("sliders")) {
                    int eq = l.indexOf('=');
                    if (eq < 0) continue;
                    for (String tok : l.substring(eq + 1).trim().split("\\s+")) {
                        // Tokens starting with [ or <, and the bare *, are menu layout entries
                        // rather than option names.
                        if (!tok.isEmpty() && !tok.startsWith("[") && !tok.startsWith("<")
                                && !tok.equals("*")) out.add(tok);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Classifies one define by name: SHADOW / EFFECT (+weight) / TASTE, or null = skip. */
    static Option classify(String name, boolean bool, String def, List<String> values) {
        // "SamplerShadowMap" → "SAMPLER_SHADOW_MAP" without disturbing all-caps
        // acronyms (SSR stays SSR).
        String n = (name.equals("shadowMapResolution") || name.equals("shadowDistance"))
                ? name.toUpperCase(Locale.ROOT)
                : name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
        String[] toks = n.split("_");

        // Hard skip: pure cosmetics.
        if (any(n, COSMETIC_SUB) || anyTok(toks, COSMETIC_TOK)) return null;

        boolean taste = any(n, TASTE_SUB) || anyTok(toks, TASTE_TOK);

        if (!bool) {
            // Numeric define. A shadow option needs a resolution/distance/quality/sample
            // word in its name and no style/strength word, so shadow colour or
            // strength values are not offered as SHADOW.
            boolean excluded = any(n, NUMERIC_EXCLUDE);
            // These are substring tests, so RES also matches inside words such as PRESSURE.
            boolean resKeyword = n.contains("RES") || n.contains("DIST")
                    || n.contains("QUALITY") || n.contains("SAMPLE");
            boolean builtinShadow = n.equals("SHADOWMAPRESOLUTION") || n.equals("SHADOWDISTANCE");
            // The two built-in shadow names are SHADOW regardless of any excluded word in their
            // name.
            if (builtinShadow || (n.contains("SHADOW") && !excluded && resKeyword))
                return new Option(name, Kind.SHADOW, false, def, values, 0);
            if (excluded) return null; // a style/strength value, not a render-cost knob
            // Otherwise require an explicit quality/sampling word.
            boolean qualityLike = any(n, QUALITY_SUB) || anyTok(toks, QUALITY_TOK);
            if (!qualityLike) return null;
            double w = weight(n, toks);
            // A QUALITY name with no effect class is still offered, with no weight, because the
            // word itself marks a cost knob.
            if (w < 0 && !n.contains("QUALITY")) return null;
            // TASTE is decided independently of weight, so for example a DOF_QUALITY slider
            // becomes TASTE rather than EFFECT.
            return new Option(name, taste ? Kind.TASTE : Kind.EFFECT, false, def, values, 0);
        }

        // Boolean toggle: only one whose name maps to a known effect class; an
        // unrecognized define (weight -1) is skipped.
        double w = weight(n, toks);
        if (w < 0) return null;
        return new Option(name, taste ? Kind.TASTE : Kind.EFFECT, true, def, values, w);
    }

    /** Cost weight 0.25/0.5/0.75 by name, or -1 for an unclassified name (skip). */
    private static double weight(String n, String[] toks) {
        // Heavy is tested first, so a name matching several tiers takes the highest weight; for
        // example VOLUMETRIC_CLOUDS scores 0.75, not 0.5.
        if (any(n, HEAVY_SUB) || anyTok(toks, HEAVY_TOK)) return 0.75;
        if (any(n, MEDIUM_SUB) || anyTok(toks, MEDIUM_TOK)) return 0.5;
        if (any(n, LIGHT_SUB) || anyTok(toks, LIGHT_TOK)) return 0.25;
        return -1;
    }

    // === Name tables (matched against the uppercased name: substring match for
    //     *_SUB, exact match on underscore-split tokens for *_TOK). Tokens are short
    //     acronyms where a substring would false-match a normal word (e.g. "RT" is
    //     inside "PORTAL"). ===

    private static final String[] COSMETIC_SUB = {
            "VIGNETTE", "CHROMATIC", "GRAIN", "LENS", "SHARPEN", "EXPOSURE", "SATURATION",
            "CONTRAST", "TONEMAP", "WHITE_BALANCE", "PIXEL", "RETRO", "OUTLINE", "SELECTION",
            "DEBUG", "BRIGHTNESS", "GAMMA", "NIGHT_VISION", "CROSSHAIR", "HAND", "LANGUAGE",
            "COLORBLIND", "PHASE", "CHECK", "DISABLE", "INDOOR" };
    /**
     * NO is a token match, so NO_FOG is skipped while a name such as NORMAL is not.
     */
    private static final String[] COSMETIC_TOK = { "CEL", "LUT", "NO" };
    /** Names that describe a STYLE/colour/strength, not a resolution or quality — a
     *  numeric define carrying one of these is a visual-balance knob, not a perf lever. */
    private static final String[] NUMERIC_EXCLUDE = {
            "STRENGTH", "AMOUNT", "INTENSITY", "HEIGHT", "SPEED", "COLOR", "COLOUR", "SIZE",
            "MUL", "ALTITUDE", "DENSITY", "OPACITY", "MULT", "RADIUS", "ANGLE", "OFFSET", "TIME",
            "SCALE", "THICKNESS", "DIV", "DOWNSCALE", // a scale factor, not a resolution count
            "MODE", "TYPE", "STYLE", "COVERAGE", "BIAS", "WIDTH", "LENGTH", "FALLOFF" };
    /** A name with ANY of these is a QUALITY/perf knob (a count/resolution/sample
     *  level), as opposed to a cosmetic value — required before offering a numeric slider. */
    private static final String[] QUALITY_SUB = {
            "QUALITY", "SAMPLE", "STEPS", "RESOLUTION", "ITERATION", "RAYS",
            "PRECISION", "DETAIL", "OCTAVE" };
    private static final String[] QUALITY_TOK = { "RES", "QUAL", "STEP", "SPP" };

    private static final String[] HEAVY_SUB = {
            "VOLUMETRIC", "LIGHTSHAFT", "LIGHT_SHAFT", "GODRAY", "GOD_RAY", "RAYTRAC",
            "PATHTRAC", "PATH_TRAC", "GLOBAL_ILLUM", "SCREEN_SPACE_REFLECTION", "CAUSTIC",
            "REFRACT", "VOXEL" };
    /**
     * RT and PT are token matches only, because as substrings they would hit words such as PORTAL
     * or DEPTH.
     */
    private static final String[] HEAVY_TOK = { "VL", "SSR", "RT", "GI", "SSGI", "RSM", "PT", "VX" };

    private static final String[] MEDIUM_SUB = {
            "CLOUD", "REFLECTION", "PARALLAX", "SUBSURFACE", "AURORA", "SPECULAR",
            "AMBIENT_OCCLUSION", "MOTION_BLUR", "MOTIONBLUR", "DEPTH_OF_FIELD",
            "SHADOW_FILTER", "SOFT_SHADOW", "COLORED_SHADOW", "PCSS" };
    private static final String[] MEDIUM_TOK = { "AO", "SSAO", "GTAO", "HBAO", "POM", "SSS", "DOF", "TAA", "PBR" };

    private static final String[] LIGHT_SUB = {
            "BLOOM", "WAVING", "PUDDLE", "GLARE", "RAIN_REFLECT" };
    private static final String[] LIGHT_TOK = { "WAVES" };

    // TASTE: whole-effect switches that are a matter of preference rather than a
    // plain fps win.
    private static final String[] TASTE_SUB = { "MOTION_BLUR", "MOTIONBLUR", "DEPTH_OF_FIELD" };
    private static final String[] TASTE_TOK = { "DOF" };

    private static boolean any(String n, String[] subs) {
        for (String s : subs) if (n.contains(s)) return true;
        return false;
    }

    private static boolean anyTok(String[] toks, String[] words) {
        for (String t : toks) for (String w : words) if (t.equals(w)) return true;
        return false;
    }

    // === Level/number helpers ===

    /** The value to write at a preset {@code level} (0..{@code levels-1}) for a
     *  numeric option: spread linearly across its sorted values — 0 = lowest,
     *  top = highest. With one level or fewer, the highest value is used. */
    public static String valueFor(List<String> values, int level, int levels) {
        if (levels <= 1) return values.get(values.size() - 1);
        // With 5 values and 3 levels, level 1 maps to round(0.5 * 4) = 2, which is the middle
        // value.
        int i = (int) Math.round((double) level / (levels - 1) * (values.size() - 1));
        // The clamp keeps an out-of-range level on the lowest or highest value; an empty values
        // list still throws.
        return values.get(Math.max(0, Math.min(values.size() - 1, i)));
    }

    /** Parses a numeric literal for comparison; NaN if not numeric. */
    public static double num(String v) {
        if (v == null) return Double.NaN;
        String s = v.trim();
        if (s.endsWith("f") || s.endsWith("F")) s = s.substring(0, s.length() - 1);
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }

    public static boolean sameNumber(String a, String b) {
        double x = num(a), y = num(b);
        // Two non-numeric strings never count as equal, because NaN is rejected on both sides.
        return !Double.isNaN(x) && !Double.isNaN(y) && Math.abs(x - y) < 1e-6;
    }
}
