// Stand-in for NeoForge's mod list: minecraft, neoforge, the mods found and those named with --mods.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public void setMods(Set<String> mods) {
        ids.clear();
        ids.addAll(mods);
    }

    public boolean isLoaded(String id) { return ids.contains(id); }

    public int size() { return ids.size(); }
}
