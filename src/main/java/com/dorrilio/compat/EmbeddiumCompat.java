/*
 * Finds the options object of Embeddium, Rubidium or Sodium by reflection, switches on a fixed set
 * of boolean flags in its public `performance` object, and saves the options. `optimize` returns
 * the prior values of the flags it changed, keyed by field name. Passing that map to `restore`
 * writes those values back and saves again, so the two calls form a pair.
 */
package com.dorrilio.compat;

import com.dorrilio.Lang;
import com.dorrilio.DorriLio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * Embeddium/Sodium performance flags, set by reflection on the mod's options.
 * Only performance switches are turned on; visual quality settings are left
 * untouched.
 */
public final class EmbeddiumCompat {
    /**
     * Tried in this order; the first class whose static `options()` returns non-null supplies the
     * options object.
     */
    private static final String[] ENTRY_CLASSES = {
            "org.embeddedt.embeddium.impl.Embeddium",
            "me.jellysquid.mods.sodium.client.SodiumClientMod",
            "net.caffeinemc.mods.sodium.client.SodiumClientMod"
    };

    private String status = "emb.status.missing";
    /**
     * Labels of the flags changed by the latest `optimize`; cleared at the start of each call.
     */
    private final List<String> applied = new ArrayList<>();

    public boolean installed() {
        ModList ml = ModList.get();
        return ml != null && (ml.isLoaded("embeddium") || ml.isLoaded("rubidium") || ml.isLoaded("sodium"));
    }

    public String status() {
        return Lang.t(status);
    }

    public List<String> applied() {
        return List.copyOf(applied);
    }

    private static Object options() {
        for (String cls : ENTRY_CLASSES) {
            try {
                Object o = Reflect.callStatic(cls, "options");
                if (o != null) {
                    return o;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The returned map holds only changed flags, e.g. {"useFogOcclusion" -> "false"} when fog
     * occlusion was off before. It is empty when no mod is loaded, the options are unreachable, or
     * every flag was already on.
     */
    public Map<String, String> optimize(boolean smooth) {
        Map<String, String> old = new LinkedHashMap<>();
        applied.clear();
        if (!installed()) {
            status = "emb.status.missing";
            return old;
        }
        Object opts = options();
        Object perf = opts == null ? null : field(opts, "performance");
        if (perf == null) {
            status = "emb.status.unreachable";
            return old;
        }
        set(perf, "useEntityCulling", true, "Entity Culling", old);
        set(perf, "useFogOcclusion", true, "Fog Occlusion", old);
        set(perf, "useBlockFaceCulling", true, "Block Face Culling", old);
        set(perf, "animateOnlyVisibleTextures", true, Lang.t("emb.visible_anim"), old);
        if (smooth) {
            // Deferring chunk rebuilds spreads mesh work across frames.
            set(perf, "alwaysDeferChunkUpdates", true, Lang.t("emb.deferred"), old);
        }
        // The options are saved only when at least one flag actually changed.
        if (!applied.isEmpty()) {
            write(opts);
        }
        // "optimal" means every targeted flag was already on.
        status = applied.isEmpty() ? "emb.status.optimal" : "emb.status.optimised";
        return old;
    }

    public void restore(Map<String, String> old) {
        if (old == null || old.isEmpty() || !installed()) {
            return;
        }
        Object opts = options();
        Object perf = opts == null ? null : field(opts, "performance");
        if (perf == null) {
            return;
        }
        // Entries whose field is missing, unreadable or not boolean/int are skipped without error;
        // the rest are still restored.
        for (Map.Entry<String, String> e : old.entrySet()) {
            try {
                Field f = perf.getClass().getField(e.getKey());
                if (f.getType() == boolean.class) {
                    f.setBoolean(perf, Boolean.parseBoolean(e.getValue()));
                } else if (f.getType() == int.class) {
                    f.setInt(perf, Integer.parseInt(e.getValue()));
                }
            } catch (Throwable ignored) {
            }
        }
        write(opts);
    }

    /**
     * Only public, non-final boolean fields are touched. The old value is recorded only when it
     * differs from `value`, so `restore` reverts just the flags this call changed. Any reflection
     * failure leaves the flag as it was.
     */
    private void set(Object target, String name, boolean value, String label, Map<String, String> old) {
        try {
            Field f = target.getClass().getField(name);
            if (f.getType() != boolean.class || Modifier.isFinal(f.getModifiers())) {
                return;
            }
            boolean cur = f.getBoolean(target);
            if (cur != value) {
                old.put(name, String.valueOf(cur));
                f.setBoolean(target, value);
                applied.add(label);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Object field(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries a static one-argument `writeToDisk(opts)` first, then a no-argument instance
     * `writeChanges()` or `save()`. It stops at the first match, and any failure is only logged at
     * debug level.
     */
    private static void write(Object opts) {
        try {
            for (Method m : opts.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equals("writeToDisk")
                        && m.getParameterCount() == 1) {
                    m.invoke(null, opts);
                    return;
                }
            }
            for (String name : new String[]{"writeChanges", "save"}) {
                Method m = Reflect.find(opts.getClass(), name, 0);
                if (m != null) {
                    m.invoke(opts);
                    return;
                }
            }
        } catch (Throwable t) {
            DorriLio.LOGGER.debug("[Optimiser] Embeddium options not saved: {}", t.toString());
        }
    }
}
