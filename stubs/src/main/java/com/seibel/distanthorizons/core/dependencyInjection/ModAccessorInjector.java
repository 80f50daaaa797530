// Stand-in for Distant Horizons's mod accessor registry: just what the Optimiser mod calls; not DH's code.
package com.seibel.distanthorizons.core.dependencyInjection;

import com.seibel.distanthorizons.common.wrappers.modAccessor.ChunkyAccessor;
import net.neoforged.fml.ModList;

public final class ModAccessorInjector {
    public static final ModAccessorInjector INSTANCE = new ModAccessorInjector();

    private ChunkyAccessor chunky;

    private ModAccessorInjector() {
    }

    /** The Chunky accessor when DH and Chunky are both loaded and it is of the asked type, else null. */
    public synchronized <T> T get(Class<T> type) {
        ModList mods = ModList.get();
        if (mods == null || !mods.isLoaded("distanthorizons") || !mods.isLoaded("chunky")) {
            return null;
        }
        if (chunky == null) {
            chunky = new ChunkyAccessor();
        }
        return type.isInstance(chunky) ? type.cast(chunky) : null;
    }
}
