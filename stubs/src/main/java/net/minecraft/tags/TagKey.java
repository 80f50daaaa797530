// Stand-in for the game's tag: here the tag carries its members itself.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.ResourceKey;

public final class TagKey<T> {
    private final Set<ResourceKey<T>> members;

    public TagKey(Set<ResourceKey<T>> members) { this.members = Set.copyOf(members); }

    public boolean contains(ResourceKey<T> key) { return members.contains(key); }
}
