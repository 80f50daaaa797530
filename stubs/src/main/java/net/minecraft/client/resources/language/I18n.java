// Stand-in for the game's translations: every assets/*/lang/en_us.json on the classpath.
package net.minecraft.client.resources.language;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class I18n {
    /**
     * Only en_us files are loaded, whatever language is selected; the game reads the chosen
     * language over the en_us fallback.
     */
    private static final Pattern LANG = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> texts;

    private I18n() {}

    public static String get(String key, Object... args) {
        String s = texts().get(key);
        if (s == null) return key;
        try {
            return args.length == 0 && !s.contains("%") ? s : String.format(s, args);
        } catch (IllegalFormatException e) {
            // A bad format gives the raw text here, where the game's I18n returns it prefixed with
            // a format-error note.
            return s;
        }
    }

    public static boolean exists(String key) { return texts().containsKey(key); }

    private static synchronized Map<String, String> texts() {
        if (texts != null) return texts;
        Map<String, String> all = new HashMap<>();
        try {
            Enumeration<URL> roots = I18n.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                if (u.getProtocol().equals("jar")) {
                    JarURLConnection c = (JarURLConnection) u.openConnection();
                    try (JarFile jar = c.getJarFile()) {
                        jar.stream().filter(e -> LANG.matcher(e.getName()).matches())
                                .forEach(e -> load(I18n.class.getClassLoader().getResource(e.getName()), all));
                    }
                } else {
                    Path root = Path.of(u.toURI());
                    try (Stream<Path> s = Files.walk(root, 3)) {
                        for (Path p : s.toList()) {
                            String rel = "assets/" + root.relativize(p).toString().replace('\\', '/');
                            if (LANG.matcher(rel).matches()) load(p.toUri().toURL(), all);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[I18n] " + e);
        }
        texts = all;
        return all;
    }

    private static void load(URL url, Map<String, String> into) {
        try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            for (String k : o.keySet()) into.put(k, o.get(k).getAsString());
        } catch (Exception e) {
            System.err.println("[I18n] " + url + ": " + e);
        }
    }
}
