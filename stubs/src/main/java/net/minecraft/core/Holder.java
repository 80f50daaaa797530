// Stand-in for the game's registry holder: a value with its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;

    public Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public T value() { return value; }

    public boolean is(ResourceKey<T> other) { return key.equals(other); }

    public boolean is(TagKey<T> tag) { return tag.contains(key); }

    /**
     * Always present here, whereas the game's direct holders give an empty Optional.
     */
    public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
}
