package com.dorrilio.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a shader pack's <em>native</em> {@code profile.NAME=...} preset menu out
 * of its bundled {@code shaders.properties} — the ULTRA/HIGH/MEDIUM/LOW-style
 * dropdown those packs ship.
 *
 * <p>{@link #load} is best-effort — it returns an empty list on any failure and
 * never throws. Works on the raw pack path: the {@code .zip} itself, or an
 * extracted pack folder.
 */
public final class ShaderPackProfiles {

    /**
     * One native profile: its name (e.g. {@code HIGH}) and the full option
     * key=value map it applies to, already resolved through nested profile
     * inheritance and cleared of {@code program.} tokens.
     */
    public record Profile(String name, Map<String, String> options) {}

    private static final Pattern PROFILE_LINE =
            Pattern.compile("^profile\\.([A-Za-z0-9_\\-]+)\\s*[=:]\\s*(.*)$");

    private ShaderPackProfiles() {}

    /**
     * Parses the pack's native preset menu. Returns the profiles ordered
     * lowest quality first, or an empty list when the pack exposes no usable
     * preset ladder (missing/no {@code shaders.properties}/fewer than two
     * non-empty profiles).
     */
    public static List<Profile> load(Path pack) {
        try {
            String text = readShadersProperties(pack);
            // A pack without shaders.properties yields no profiles rather than an error.
            if (text == null) return List.of();
            return parse(text);
        } catch (Throwable t) {
            return List.of();
        }
    }

    // === Reading the pack ===

    /**
     * Returns the pack's {@code shaders/shaders.properties} text, or null. Handles
     * the {@code .zip} on disk, OR an extracted folder — direct
     * ({@code <pack>/shaders/shaders.properties}) or one level under a wrapper dir
     * ({@code <pack>/<dir>/shaders/shaders.properties}).
     */
    static String readShadersProperties(Path pack) throws IOException {
        if (Files.isDirectory(pack)) {
            // Direct layout.
            Path direct = pack.resolve("shaders").resolve("shaders.properties");
            if (Files.isRegularFile(direct)) {
                return Files.readString(direct, StandardCharsets.ISO_8859_1);
            }
            // One level under a wrapper dir.
            try (var s = Files.list(pack)) {
                // Folders are taken in listing order, so with several wrapper dirs the one used
                // depends on the filesystem.
                for (Path sub : s.toList()) {
                    Path q = sub.resolve("shaders").resolve("shaders.properties");
                    if (Files.isRegularFile(q)) {
                        return Files.readString(q, StandardCharsets.ISO_8859_1);
                    }
                }
            }
            return null;
        }
        if (Files.isRegularFile(pack)) {
            try (ZipFile zip = new ZipFile(pack.toFile())) {
                ZipEntry best = null;
                var en = zip.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    // Backslashes are normalised so that archives written with Windows path
                    // separators still match.
                    String n = e.getName().replace('\\', '/');
                    if (n.equals("shaders/shaders.properties")
                            || n.endsWith("/shaders/shaders.properties")) {
                        // Prefer the shallowest match.
                        if (best == null || n.length() < best.getName().length()) best = e;
                    }
                }
                if (best == null) return null;
                try (InputStream in = zip.getInputStream(best)) {
                    return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                }
            }
        }
        return null;
    }

    // === Parsing + resolution ===

    /** Pure parser, separated from I/O so it can be tested against fixture text. */
    static List<Profile> parse(String text) {
        // Collect profile.NAME = RHS, joining backslash-continued lines.
        List<String> logical = new ArrayList<>();
        StringBuilder cur = null;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            // Comment and blank lines are skipped only at the start of a logical line, never
            // inside a continuation.
            if (cur != null) {
                // continuing a line
            } else if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            if (cur == null) cur = new StringBuilder(line);
            else cur.append(' ').append(line);
            if (cur.length() > 0 && cur.charAt(cur.length() - 1) == '\\') {
                cur.setLength(cur.length() - 1); // drop the continuation backslash
            } else {
                logical.add(cur.toString());
                cur = null;
            }
        }
        // A backslash on the final line still closes that logical line.
        if (cur != null) logical.add(cur.toString());

        // Raw, unresolved tokens per profile.
        LinkedHashMap<String, String> raw = new LinkedHashMap<>();
        for (String l : logical) {
            Matcher m = PROFILE_LINE.matcher(l);
            // A later profile line with the same name replaces the earlier one and keeps its first
            // position.
            if (m.matches()) raw.put(m.group(1), m.group(2).trim());
        }
        // At least two profiles are needed before they form a ladder worth offering.
        if (raw.size() < 2) return List.of(); // no PRESET ladder at all

        // Resolve each profile to a full map with inheritance.
        Map<String, Map<String, String>> resolved = new HashMap<>();
        List<Profile> profiles = new ArrayList<>();
        for (String name : raw.keySet()) {
            Map<String, String> opts = resolve(name, raw, resolved, new HashSet<>());
            if (!opts.isEmpty()) profiles.add(new Profile(name, opts));
        }

        if (profiles.size() < 2) return List.of();
        return order(profiles);
    }

    /**
     * Resolves one profile into a flat option map, recursing into any
     * {@code profile.X} inheritance it references (cycle-guarded). Tokens:
     * {@code profile.X} → copy X's resolved options; {@code program.…} /
     * {@code !program.…} → skipped;
     * {@code A=B} / {@code A:B} → set; {@code !A} → boolean off; plain {@code A} → boolean on.
     */
    private static Map<String, String> resolve(String name, Map<String, String> raw,
                                               Map<String, Map<String, String>> done,
                                               Set<String> visiting) {
        Map<String, String> cached = done.get(name);
        if (cached != null) return cached;
        // A profile already on the current path resolves to empty, so A→B→A ends instead of
        // overflowing the stack.
        if (!visiting.add(name)) return Map.of(); // cycle → empty, don't recurse forever

        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        String def = raw.get(name);
        if (def != null) {
            for (String token : def.split("\\s+")) {
                if (token.isEmpty()) continue;
                if (token.startsWith("profile.")) {
                    String sub = token.substring("profile.".length());
                    // Inherited options go in at the token's position, so tokens after it override
                    // them and tokens before it are overwritten.
                    if (raw.containsKey(sub)) out.putAll(resolve(sub, raw, done, visiting));
                    continue;
                }
                // This check must come before the ! check, or !program.X would be stored as a
                // false option.
                if (token.startsWith("program.") || token.startsWith("!program.")) continue; // per-program toggle
                if (token.startsWith("!")) {
                    out.put(token.substring(1), "false"); // explicit boolean off
                } else if (token.indexOf('=') > 0) {
                    int i = token.indexOf('=');
                    out.put(token.substring(0, i), token.substring(i + 1));
                } else if (token.indexOf(':') > 0) {
                    // `KEY:VALUE` is accepted as well as `KEY=VALUE`.
                    int i = token.indexOf(':');
                    out.put(token.substring(0, i), token.substring(i + 1));
                } else {
                    out.put(token, "true"); // bare name → boolean on
                }
            }
        }
        visiting.remove(name);
        // The map is cached even when it was cut short by a cycle, so later lookups reuse that
        // partial result.
        done.put(name, out);
        return out;
    }

    // === Ordering ===

    /** Known canonical preset names → quality rank (higher = heavier). */
    private static final Map<String, Integer> KNOWN_RANKS = new HashMap<>();
    static {
        rank(0, "POTATO", "TOASTER");
        rank(1, "LOWEST", "VERYLOW", "MINIMUM", "MIN", "LITE", "ULTRALOW");
        rank(2, "LOW", "FAST", "PERFORMANCE");
        rank(3, "MEDIUM", "MED", "MID", "DEFAULT", "NORMAL", "BALANCED", "STANDARD");
        rank(4, "HIGH", "QUALITY", "FANCY");
        rank(5, "VERYHIGH", "HIGHER");
        rank(6, "ULTRA");
        rank(7, "EXTREME", "INSANE", "MAX", "MAXIMUM", "EPIC");
        rank(8, "CINEMATIC", "ULTIMATE", "OVERKILL");
    }

    private static void rank(int r, String... names) {
        for (String n : names) KNOWN_RANKS.put(n, r);
    }

    private static int rankOf(String name) {
        // Separators are removed before lookup, so Very_High and very-high both match VERYHIGH.
        String n = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        Integer r = KNOWN_RANKS.get(n);
        return r == null ? -1 : r;
    }

    /**
     * Orders lowest quality first. If every name is a known canonical preset
     * (LOW…ULTRA), use that quality ladder. Otherwise keep the file's authored
     * order, and only flip it if the known ranks in it run from heavier to lighter.
     */
    private static List<Profile> order(List<Profile> in) {
        boolean allKnown = in.stream().allMatch(p -> rankOf(p.name()) >= 0);
        List<Profile> out = new ArrayList<>(in);
        if (allKnown) {
            // List.sort is stable, so profiles of equal rank keep their authored order.
            out.sort((a, b) -> Integer.compare(rankOf(a.name()), rankOf(b.name())));
            return out; // ascending rank = lowest quality first
        }
        // The known names reveal whether authored order is descending (flip it)
        // or already ascending (leave it). If there's no known name at all,
        // trust the authored order as-is.
        int firstKnown = -1, lastKnown = -1;
        for (Profile p : out) {
            int r = rankOf(p.name());
            if (r >= 0) {
                if (firstKnown < 0) firstKnown = r;
                lastKnown = r;
            }
        }
        // Only the first and last known ranks decide the direction, so for example ULTRA, Custom,
        // LOW is reversed to run lowest first.
        if (firstKnown >= 0 && lastKnown >= 0 && firstKnown > lastKnown) {
            // Authored descending → flip to lowest-first.
            Collections.reverse(out);
        }
        return out;
    }

    /** The union of every option key any profile touches, first-seen order. */
    public static Set<String> allKeys(List<Profile> profiles) {
        Set<String> keys = new LinkedHashSet<>();
        for (Profile p : profiles) keys.addAll(p.options().keySet());
        return keys;
    }
}
