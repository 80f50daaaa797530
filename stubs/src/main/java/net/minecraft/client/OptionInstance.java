// Stand-in for the game's option value: get and set, with an optional reaction to a change.
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    final String key;
    private T value;
    private final Consumer<T> onChange;

    OptionInstance(String key, T initial, Consumer<T> onChange) {
        this.key = key;
        this.value = initial;
        this.onChange = onChange;
    }

    public T get() { return value; }

    /**
     * Unlike the game, no range check, and onChange fires on unchanged values.
     */
    public void set(T v) {
        value = v;
        if (onChange != null) onChange.accept(v);
    }

    /** Reads the value back from its options.txt text, keeping the current one when it can't be read. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void parse(String s) {
        try {
            if (value instanceof Integer) value = (T) Integer.valueOf(s.trim());
            else if (value instanceof Double) value = (T) Double.valueOf(s.trim());
            else if (value instanceof Boolean) value = (T) Boolean.valueOf(s.trim());
            else if (value instanceof Enum<?> e) value = (T) Enum.valueOf((Class) e.getDeclaringClass(), s.trim().toUpperCase());
        } catch (RuntimeException ignored) {
        }
    }

    String text() { return value instanceof Enum<?> e ? e.name().toLowerCase() : String.valueOf(value); }
}
