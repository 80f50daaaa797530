// Stand-in for the game's registry: holders by key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> holders = new HashMap<>();

    public Registry<T> add(ResourceKey<T> key, T value) {
        holders.put(key, new Holder<>(key, value));
        return this;
    }

    public Holder<T> getHolderOrThrow(ResourceKey<T> key) {
        Holder<T> h = holders.get(key);
        if (h == null) throw new IllegalStateException("Missing key in registry: " + key);
        return h;
    }
}
