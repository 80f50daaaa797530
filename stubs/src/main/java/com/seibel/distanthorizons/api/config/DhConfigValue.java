// Stand-in for a Distant Horizons config value: just what the Optimiser mod and the stand-in host call; not DH's code.
package com.seibel.distanthorizons.api.config;

public class DhConfigValue<T> {
    private final T defaultValue;
    private volatile T value;

    public DhConfigValue(T defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /** Back to the default. */
    public void clearValue() {
        value = defaultValue;
    }
}
