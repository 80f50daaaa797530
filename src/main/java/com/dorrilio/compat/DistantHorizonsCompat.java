package com.dorrilio.compat;

import com.dorrilio.Lang;
import com.dorrilio.DorriLio;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * Distant Horizons (LOD renderer) integration.
 *
 * <p>Reaches DH's config values through {@code DhApi.Delayed.configs} and
 * {@code graphics()} by reflection: the LOD render distance, horizontal and
 * vertical quality, and the rendering switch.
 *
 * <p>When Chunky is loaded as well, DH's Chunky accessor can be marked as
 * already bound ({@code AbstractChunkyAccessor.listenerBound}) so that DH does
 * not attach its listener; {@link #releaseChunky()} undoes this.
 */
public final class DistantHorizonsCompat {

    private boolean installed;
    private boolean apiOk;

    // LOD render distance in chunks.
    private Object distanceValue;
    // Quality as ranked enum entry.
    private Object hQualityValue;
    private Object vQualityValue;
    private Object renderingValue;

    // Quality levels ordered from low to high by QUALITY_RANK, not by ordinal.
    private List<Object> hLevels = List.of();
    private List<Object> vLevels = List.of();

    // Did WE turn DH's renderer off? Only then do we restore it.
    private boolean weTurnedOff;

    private String status = "dh.status.missing";
    private String statusArg = "";          // optional detail ({0})

    // Skip writing values that are unchanged.
    private int lastSetDistance = -1;
    private int lastSetQuality = -1;          // 0..4, -1 = not yet set

    private static final String CHUNKY_ACCESSOR =
            "com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractChunkyAccessor";

    // DH's Chunky accessor, cached by chunkyAccessor().
    private Object chunkyAccessor;
    private boolean chunkySearched;
    /** Whether we set {@code listenerBound} ourselves and must reset it in {@link #releaseChunky()}. */
    private boolean chunkyGuarded;

    private static final Map<String, Integer> QUALITY_RANK = new HashMap<>();

    static {
        // DH quality levels in ascending order of cost.
        String[] rankOrder = {
                "HEIGHT_MAP", "LOWEST", "LOW", "MEDIUM", "HIGH", "EXTREME"
        };
        for (int i = 0; i < rankOrder.length; i++) {
            QUALITY_RANK.put(rankOrder[i], i);
        }
    }

    public void refresh() {
        ModList ml = ModList.get();
        installed = ml != null && ml.isLoaded("distanthorizons");
        if (!installed) {
            apiOk = false;
            status = "dh.status.missing";
            return;
        }
        // Once wired, later refreshes skip the reflection lookups. A failed or not-ready attempt
        // leaves apiOk false, so the next refresh retries.
        if (apiOk) {
            return; // already wired, config objects are stable
        }
        try {
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayed.getField("configs").get(null); // static field
            // DH publishes its configs only after its own startup, so a null here means "try again
            // later" rather than an error.
            if (configs == null) {
                status = "dh.status.not_ready";
                return;
            }
            Object graphics = Reflect.call(configs, "graphics");

            // Two method names are tried for the distance and the rendering switch; whichever DH
            // exposes is used.
            distanceValue = firstNonNull(
                    Reflect.tryCall(graphics, "chunkRenderDistance"),
                    Reflect.tryCall(graphics, "lodChunkRenderDistance"));
            hQualityValue = Reflect.tryCall(graphics, "horizontalQuality");
            vQualityValue = Reflect.tryCall(graphics, "verticalQuality");
            renderingValue = firstNonNull(
                    Reflect.tryCall(graphics, "renderingEnabled"),
                    Reflect.tryCall(graphics, "enableRendering"));
            hLevels = rankedEnum(hQualityValue);
            vLevels = rankedEnum(vQualityValue);

            // Only the distance value is required for the API to count as usable. Quality and the
            // rendering switch are optional and checked separately wherever they are used.
            apiOk = distanceValue != null;
            status = apiOk ? "dh.status.active" : "dh.status.no_rd_api";
            DorriLio.LOGGER.info(
                    "[Optimiser] Distant Horizons: {} | quality levels H={} V={}",
                    status, hLevels, vLevels);
        } catch (Throwable t) {
            apiOk = false;
            status = "dh.status.api_error";
            statusArg = t.getClass().getSimpleName();
            DorriLio.LOGGER.warn("[Optimiser] Distant Horizons API: {}", t.toString());
        }
    }

    private static Object firstNonNull(Object a, Object b) {
        return a != null ? a : b;
    }

    /**
     * All enum constants of the entry that occur in {@link #QUALITY_RANK},
     * ordered from low to high cost. Empty list = do not adjust quality.
     */
    private static List<Object> rankedEnum(Object configValue) {
        Object cur = Reflect.tryCall(configValue, "getValue");
        // A config value whose current value is not an enum, including a null config value, yields
        // no levels.
        if (!(cur instanceof Enum<?> e)) {
            return List.of();
        }
        List<Object> out = new ArrayList<>();
        for (Object c : e.getDeclaringClass().getEnumConstants()) {
            if (QUALITY_RANK.containsKey(((Enum<?>) c).name())) {
                out.add(c);
            }
        }
        // Sorted by QUALITY_RANK because DH's enum declaration order is not relied on. Constants
        // with unknown names were already dropped, so get() never returns null here.
        out.sort((a, b) -> Integer.compare(
                QUALITY_RANK.get(((Enum<?>) a).name()),
                QUALITY_RANK.get(((Enum<?>) b).name())));
        // Fewer than two known levels leaves nothing to choose between, so an empty list turns
        // quality adjustment off for that axis.
        return out.size() >= 2 ? List.copyOf(out) : List.of();
    }

    public boolean installed() { return installed; }
    public boolean available() { return installed && apiOk; }
    public boolean qualityAvailable() { return active() && (hLevels.size() >= 2 || vLevels.size() >= 2); }

    /** Is DH available and its renderer switched on? */
    public boolean active() { return available() && renderingOn(); }

    /** Is DH's rendering switch on? An unknown value counts as on. */
    public boolean renderingOn() {
        Object v = Reflect.tryCall(renderingValue, "getValue");
        // Only an explicit Boolean false counts as off. Null, a missing switch or a non-Boolean
        // value reads as on, so DH is never treated as disabled on guesswork.
        return !(v instanceof Boolean b) || b;
    }

    /**
     * Turns DH's renderer off, or turns it back on if we were the ones who
     * turned it off.
     */
    public void setTurnedOff(boolean off) {
        if (!available() || renderingValue == null) return;
        if (off) {
            // weTurnedOff is set only when the switch was actually on, so a user who turned DH off
            // themselves never gets it switched back on by us.
            if (renderingOn()) {
                Reflect.tryCall(renderingValue, "setValue", Boolean.FALSE);
                weTurnedOff = true;
            }
        } else if (weTurnedOff) {
            // Prefer clearValue() so the user's own value comes back.
            if (Reflect.find(renderingValue.getClass(), "clearValue", 0) != null) {
                Reflect.tryCall(renderingValue, "clearValue");
            } else {
                Reflect.tryCall(renderingValue, "setValue", Boolean.TRUE);
            }
            weTurnedOff = false;
        }
    }

    public String status() {
        // More precise than "active" as soon as the switch is involved.
        if (available() && !renderingOn()) {
            return Lang.t(weTurnedOff ? "dh.status.off_by_us" : "dh.status.off_by_dh");
        }
        return Lang.t(status, statusArg);
    }

    public int currentDistance() {
        Object v = Reflect.tryCall(distanceValue, "getValue");
        return v instanceof Integer i ? i : -1;
    }

    /**
     * Set the LOD render distance (absolute, in chunks). Values <= 0 are
     * ignored.
     */
    public void setDistance(int chunks) {
        if (!active() || chunks <= 0) {
            return;
        }
        // The cached value alone is not trusted. If DH's value was changed elsewhere,
        // currentDistance() differs and the write happens again.
        if (chunks == lastSetDistance && currentDistance() == chunks) {
            return; // no write when unchanged
        }
        Reflect.tryCall(distanceValue, "setValue", chunks);
        lastSetDistance = chunks;
    }

    /**
     * Maps a quality level 0..4 onto DH's horizontal and vertical quality
     * levels.
     */
    public void setQuality(int q) {
        if (!qualityAvailable() || q < 0) {
            return;
        }
        // Unlike distance, quality is skipped on the cached level alone. A change made inside DH
        // is not rewritten until invalidate() resets the cache.
        if (q == lastSetQuality) {
            return;
        }
        setRanked(hQualityValue, hLevels, q);
        setRanked(vQualityValue, vLevels, q);
        lastSetQuality = q;
    }

    private static void setRanked(Object configValue, List<Object> levels, int q) {
        if (configValue == null || levels.size() < 2) {
            return;
        }
        // Scales q from 0..4 onto the ranked list's index range and clamps out-of-range q. With
        // six levels, q=2 gives round(0.5*5)=3 and q=4 gives index 5.
        int idx = (int) Math.round(Math.max(0, Math.min(4, q)) / 4.0 * (levels.size() - 1));
        Reflect.tryCall(configValue, "setValue", levels.get(idx));
    }

    // ------------------------------------------------------- DH+Chunky guard

    /** Are both Distant Horizons and Chunky loaded? */
    public static boolean chunkyConflictPossible() {
        ModList ml = ModList.get();
        return ml != null && ml.isLoaded("distanthorizons") && ml.isLoaded("chunky");
    }

    /**
     * Marks DH's Chunky listener as already bound, so DH does not attach to
     * Chunky. Returns false when the accessor cannot be found or the field
     * cannot be set.
     */
    public boolean guardChunky() {
        if (!chunkyConflictPossible()) {
            // Returns true when the conflict cannot occur, because no guard is needed in that
            // case.
            return true;
        }
        try {
            Object acc = chunkyAccessor();
            if (acc == null) {
                return false;
            }
            Field f = Class.forName(CHUNKY_ACCESSOR).getDeclaredField("listenerBound");
            f.setAccessible(true);
            // If DH has already bound its listener, nothing is changed and chunkyGuarded stays
            // false, so releaseChunky() will not reset a binding DH made.
            if (!f.getBoolean(acc)) {
                f.setBoolean(acc, true);
                chunkyGuarded = true;
                DorriLio.LOGGER.info(
                        "[Optimiser] DH+Chunky guard active (Chunky is bound after the server has started).");
            }
            return true;
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] DH+Chunky guard not possible: {}", t.toString());
            return false;
        }
    }

    /** Resets {@code listenerBound} if {@link #guardChunky()} had set it. */
    public void releaseChunky() {
        if (!chunkyGuarded) {
            return;
        }
        // Cleared before the reflective write, so a failing reset is not retried on later calls.
        chunkyGuarded = false;
        try {
            Field f = Class.forName(CHUNKY_ACCESSOR).getDeclaredField("listenerBound");
            f.setAccessible(true);
            f.setBoolean(chunkyAccessor, false);
        } catch (Throwable ignored) {
        }
    }

    /** Can the guard be applied, or is it not needed at all? */
    public boolean chunkyGuardAvailable() {
        return !chunkyConflictPossible() || chunkyAccessor() != null;
    }

    /**
     * Finds DH's Chunky accessor, first via DH's mod accessor injector, then
     * via static fields of known DH classes. The result is cached.
     */
    private Object chunkyAccessor() {
        if (chunkySearched) {
            return chunkyAccessor;
        }
        // Marked as searched before the lookup, so a failed search is cached too and logs its
        // warning only once.
        chunkySearched = true;
        try {
            Class<?> abs = Class.forName(CHUNKY_ACCESSOR);
            for (String inj : new String[]{
                    "com.seibel.distanthorizons.core.dependencyInjection.ModAccessorInjector"}) {
                try {
                    Class<?> ic = Class.forName(inj);
                    Object instance = ic.getField("INSTANCE").get(null);
                    // Try the abstract class and the interface as lookup key.
                    for (String key : new String[]{CHUNKY_ACCESSOR,
                            "com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.IChunkyAccessor"}) {
                        try {
                            // The injector may register the accessor under either the abstract
                            // class or the interface. Both keys are tried, and only an instance of
                            // the abstract class is accepted, because listenerBound is declared
                            // there.
                            Object o = Reflect.call(instance, "get", Class.forName(key));
                            if (abs.isInstance(o)) {
                                chunkyAccessor = o;
                                return o;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    Object found = deepFind(instance, abs);
                    if (found != null) {
                        chunkyAccessor = found;
                        return found;
                    }
                } catch (Throwable ignored) {
                }
            }
            // Fallback: static fields of known DH holders.
            for (String holder : new String[]{CHUNKY_ACCESSOR,
                    "com.seibel.distanthorizons.forge.wrappers.modAccessor.ChunkyAccessor",
                    "com.seibel.distanthorizons.core.api.internal.SharedApi",
                    "com.seibel.distanthorizons.core.api.internal.ServerApi"}) {
                try {
                    for (Field f : Class.forName(holder).getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            Object v = f.get(null);
                            if (abs.isInstance(v)) {
                                chunkyAccessor = v;
                                return v;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        DorriLio.LOGGER.warn("[Optimiser] DH Chunky accessor not found – guard not available.");
        return null;
    }

    /** Searches the value graph (limited depth) for an instance of the type. */
    private static Object deepFind(Object holder, Class<?> type) {
        // Walks instance fields of the holder and its superclasses, stopping before Object.
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object hit = scanValue(f.get(holder), type, 0);
                    if (hit != null) {
                        return hit;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static Object scanValue(Object v, Class<?> type, int depth) {
        // Depth is capped at 3 nested maps or collections, so deep or cyclic graphs cannot recurse
        // without end.
        if (v == null || depth > 3) {
            return null;
        }
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof Map<?, ?> m) {
            for (Object o : m.values()) { Object hit = scanValue(o, type, depth + 1); if (hit != null) return hit; }
        } else if (v instanceof Collection<?> col) {
            for (Object o : col) { Object hit = scanValue(o, type, depth + 1); if (hit != null) return hit; }
        }
        return null;
    }

    // ------------------------------------------------------------ reset

    /**
     * Clears the DH config values we touch, where DH offers clearValue().
     * Returns whether anything was cleared.
     */
    public boolean clearOverrides() {
        if (!available()) {
            return false;
        }
        boolean any = false;
        // The rendering switch is cleared with the others below, so our claim to have turned it
        // off no longer applies.
        weTurnedOff = false; // the rendering switch is cleared below as well
        for (Object v : new Object[]{distanceValue, hQualityValue, vQualityValue, renderingValue}) {
            if (v != null && Reflect.find(v.getClass(), "clearValue", 0) != null) {
                Reflect.tryCall(v, "clearValue");
                any = true;
            }
        }
        // The cached last-set values no longer match DH's cleared values, so the next set calls
        // must write again.
        invalidate();
        return any;
    }

    public void invalidate() {
        lastSetDistance = -1;
        lastSetQuality = -1;
    }
}
