// Stand-in for Distant Horizons's graphics config: just what the Optimiser mod and the stand-in host call; not DH's code.
package com.seibel.distanthorizons.api.config;

public class DhGraphicsConfig {
    private final DhConfigValue<Integer> chunkRenderDistance = new DhConfigValue<>(128);
    private final DhConfigValue<DhQuality> horizontalQuality = new DhConfigValue<>(DhQuality.MEDIUM);
    private final DhConfigValue<DhQuality> verticalQuality = new DhConfigValue<>(DhQuality.MEDIUM);
    private final DhConfigValue<Boolean> renderingEnabled = new DhConfigValue<>(true);

    public DhConfigValue<Integer> chunkRenderDistance() {
        return chunkRenderDistance;
    }

    public DhConfigValue<DhQuality> horizontalQuality() {
        return horizontalQuality;
    }

    public DhConfigValue<DhQuality> verticalQuality() {
        return verticalQuality;
    }

    public DhConfigValue<Boolean> renderingEnabled() {
        return renderingEnabled;
    }
}
