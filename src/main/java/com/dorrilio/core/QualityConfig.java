package com.dorrilio.core;

import com.dorrilio.Lang;

import java.util.Objects;

/**
 * One concrete quality configuration: render distance plus explicit
 * discrete levels for every knob. Detail presets are applied via
 * {@link #applyDetail}.
 */
public final class QualityConfig {

    /**
     * The highest detail level. applyDetail clamps to 0..MAX_DETAIL, and detailName treats
     * anything outside that range as custom.
     */
    public static final int MAX_DETAIL = 5;

    /** Render distance in chunks. */
    public int renderDistance = 12;

    /** Detail preset level 0 (poorest) … 5. −1 = custom. */
    public int detail = 3;

    /** 0=Fast, 1=Fancy, 2=Fabulous. */
    public int graphics = 1;

    /** 0=Off, 1=Fast, 2=Fancy. */
    public int clouds = 2;

    /** Ambient occlusion on/off. */
    public boolean ao = true;

    /** Biome blend radius 0 (off) … 7. */
    public int biomeBlend = 2;

    /** 0=Minimal, 1=Decreased, 2=All. */
    public int particles = 2;

    /** Entity shadows on/off. */
    public boolean entityShadows = true;

    /** Entity distance scaling. */
    public double entityDistance = 1.0;

    /** Shader profile; −1 = skip. */
    public int shaderProfile = -1;

    /** Distant Horizons render distance; −1 = skip. */
    public int dhDistance = -1;

    /** Distant Horizons quality; −1 = skip. */
    public int dhQuality = -1;

    /** Shader shadow and effects levels; −1 = don't change. */
    public int shadowLevel = -1;
    public int effectsLevel = -1;

    /** Apply a detail level to the other knobs (RD excluded). */
    public static void applyDetail(QualityConfig c, int level, boolean allowFabulous) {
        // Out-of-range levels are clamped, so 9 becomes 5 and −3 becomes 0. This means a preset
        // always sets every knob.
        level = Math.max(0, Math.min(MAX_DETAIL, level));
        c.detail = level;
        switch (level) {
            case 0 -> set(c, 0, 0, false, 0, 0, false, 0.5);
            case 1 -> set(c, 0, 0, true, 0, 1, false, 0.75);
            case 2 -> set(c, 0, 1, true, 1, 1, true, 1.0);
            case 3 -> set(c, 1, 1, true, 2, 2, true, 1.0);
            case 4 -> set(c, 1, 2, true, 3, 2, true, 1.25);
            // Fabulous graphics are only picked when the caller allows it; otherwise this level
            // falls back to Fancy.
            default -> set(c, allowFabulous ? 2 : 1, 2, true, 5, 2, true, 1.5);
        }
    }

    /**
     * The parameter order is graphics, clouds, ao, biome blend, particles, shadows, entity
     * distance. The table in applyDetail depends on this order.
     */
    private static void set(QualityConfig c, int gfx, int cl, boolean ao, int blend,
                            int parts, boolean shad, double ent) {
        c.graphics = gfx; c.clouds = cl; c.ao = ao; c.biomeBlend = blend;
        c.particles = parts; c.entityShadows = shad; c.entityDistance = ent;
    }

    public QualityConfig copy() {
        QualityConfig c = new QualityConfig();
        c.renderDistance = renderDistance; c.detail = detail; c.graphics = graphics;
        c.clouds = clouds; c.ao = ao; c.biomeBlend = biomeBlend; c.particles = particles;
        c.entityShadows = entityShadows; c.entityDistance = entityDistance;
        c.shaderProfile = shaderProfile; c.dhDistance = dhDistance; c.dhQuality = dhQuality;
        c.shadowLevel = shadowLevel; c.effectsLevel = effectsLevel;
        return c;
    }

    public String detailName() {
        return Lang.t(detail >= 0 && detail <= MAX_DETAIL ? "detail." + detail : "detail.custom");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QualityConfig c)) return false;
        // entityDistance is compared with Double.compare so that NaN equals NaN and 0.0 differs
        // from −0.0. This stays consistent with the boxed values hashCode uses.
        return renderDistance == c.renderDistance && detail == c.detail && graphics == c.graphics
                && clouds == c.clouds && ao == c.ao && biomeBlend == c.biomeBlend
                && particles == c.particles && entityShadows == c.entityShadows
                && Double.compare(entityDistance, c.entityDistance) == 0
                && shaderProfile == c.shaderProfile && dhDistance == c.dhDistance
                && dhQuality == c.dhQuality && shadowLevel == c.shadowLevel
                && effectsLevel == c.effectsLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(renderDistance, detail, graphics, clouds, ao, biomeBlend,
                particles, entityShadows, entityDistance, shaderProfile, dhDistance, dhQuality,
                shadowLevel, effectsLevel);
    }
}
