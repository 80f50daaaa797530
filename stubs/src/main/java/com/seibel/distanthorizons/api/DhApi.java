// Stand-in for Distant Horizons's API entry: just what the Optimiser mod and the stand-in host use; not DH's code.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.config.DhConfigs;

public final class DhApi {
    private DhApi() {
    }

    public static final class Delayed {
        /** Null until the host sets DH up at client setup. */
        public static DhConfigs configs;

        private Delayed() {
        }
    }
}
