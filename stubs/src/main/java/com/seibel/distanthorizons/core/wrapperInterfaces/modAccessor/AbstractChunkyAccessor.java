// Stand-in for Distant Horizons's Chunky accessor base: just the field the Optimiser mod sets; not DH's code.
package com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor;

public abstract class AbstractChunkyAccessor {
    /** Set by the Optimiser mod through reflection. */
    private boolean listenerBound;
}
