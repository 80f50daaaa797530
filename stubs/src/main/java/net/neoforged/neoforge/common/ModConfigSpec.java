// Stand-in for NeoForge's config spec: the builder calls the mod makes, values kept in a TOML file (night-config).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Reads the file; a missing, unparsable or out-of-range entry takes its default. Then writes it back. */
    public void load(Path file) {
        this.file = file;
        CommentedConfig cfg = null;
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                cfg = new TomlParser().parse(r);
            } catch (Exception e) {
                System.err.println("[Config] " + file.getFileName() + " unreadable, using defaults: " + e.getMessage());
            }
        }
        for (ConfigValue<?> v : values) v.load(cfg == null ? null : cfg.get(v.path));
        save();
    }

    public void save() {
        if (file == null) return;
        CommentedConfig out = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> v : values) {
            out.set(v.path, v.value instanceof Enum<?> e ? e.name() : v.value);
            if (v.comment != null) out.setComment(v.path, v.comment);
        }
        sectionComments.forEach(out::setComment);
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(out, w);
            }
        } catch (Exception e) {
            System.err.println("[Config] " + file.getFileName() + " not saved: " + e.getMessage());
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        /**
         * The name stays one key even if it holds dots, unlike NeoForge, which splits a dotted
         * name into a path.
         */
        private <V extends ConfigValue<?>> V add(V v, String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            v.path = List.copyOf(p);
            v.comment = comment;
            comment = null;
            values.add(v);
            return v;
        }

        public BooleanValue define(String name, boolean def) { return add(new BooleanValue(def), name); }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(def, min, max), name);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) { return add(new EnumValue<>(def), name); }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values), sectionComments); }
    }

    public abstract static class ConfigValue<T> {
        List<String> path;
        String comment;
        final T def;
        T value;

        ConfigValue(T def) {
            this.def = def;
            this.value = def;
        }

        /**
         * Gives the default before any load, whereas NeoForge's get throws because the config is
         * not loaded yet.
         */
        public T get() { return value; }

        public void set(T v) { value = v; }

        void load(Object raw) {
            T v = raw == null ? null : convert(raw);
            value = v != null ? v : def;
        }

        /** The stored value as this option's type, or null when it doesn't fit. */
        abstract T convert(Object raw);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }

        @Override
        Boolean convert(Object raw) { return raw instanceof Boolean b ? b : null; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(int def, int min, int max) {
            super(def);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            // An out-of-range number falls back to the default here, while NeoForge clamps it to
            // min or max.
            if (!(raw instanceof Number n) || n.longValue() < min || n.longValue() > max) return null;
            return n.intValue();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E def) { super(def); }

        @Override
        E convert(Object raw) {
            // Names must match exactly here; NeoForge's two-argument defineEnum matches them
            // ignoring case.
            for (E e : def.getDeclaringClass().getEnumConstants()) if (e.name().equals(String.valueOf(raw))) return e;
            return null;
        }
    }
}
