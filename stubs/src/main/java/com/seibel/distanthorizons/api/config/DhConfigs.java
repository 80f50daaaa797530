// Stand-in for Distant Horizons's config root: just what the Optimiser mod and the stand-in host call; not DH's code.
package com.seibel.distanthorizons.api.config;

public class DhConfigs {
    private final DhGraphicsConfig graphics = new DhGraphicsConfig();

    public DhGraphicsConfig graphics() {
        return graphics;
    }
}
