// Stand-in for Distant Horizons's LOD quality levels: just what the Optimiser mod uses; not DH's code.
package com.seibel.distanthorizons.api.config;

public enum DhQuality {
    HEIGHT_MAP, LOWEST, LOW, MEDIUM, HIGH, EXTREME
}
