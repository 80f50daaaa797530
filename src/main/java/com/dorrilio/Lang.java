package com.dorrilio;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Translation helper. Keys are stored without the "dorrilio." prefix;
 * {@link #t(String, Object...)} adds it.
 */
public final class Lang {
    private static final String PREFIX = "dorrilio.";

    private Lang() {}

    public static String t(String key, Object... args) {
        try {
            // The prefix is added here so callers pass short keys; args fill the translated
            // format's placeholders.
            return I18n.get(PREFIX + key, args);
        } catch (Throwable t) {
            return key;
        }
    }

    public static MutableComponent c(String key, Object... args) {
        return Component.literal(t(key, args));
    }

    /**
     * Translates a full key owned by Minecraft or NeoForge rather than one of our own,
     * returning the fallback when the key is missing or translation fails.
     */
    public static String mc(String fullKey, String fallback) {
        try {
            // Checking first lets a missing key return the fallback rather than the key itself.
            if (!I18n.exists(fullKey)) return fallback;
            return I18n.get(fullKey);
        } catch (Throwable e) {
            return fallback;
        }
    }
}
