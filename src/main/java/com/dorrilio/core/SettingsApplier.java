/*
 * Turns a QualityConfig into game Options, Distant Horizons and shader settings, and reports what
 * the change implies. apply() clamps render distance and optionally derives simulation distance.
 * It writes the three build-affecting options only when they differ, so the rebuild flag is true
 * only on a real change. It then sets the options that need no rebuild and forwards the DH and
 * shader fields, where negative values mean "leave alone". snapshotVanilla() maps the live Options
 * back to level indices, and maxDistance() caps render distance by heap size.
 */
package com.dorrilio.core;

import com.dorrilio.compat.DistantHorizonsCompat;
import com.dorrilio.compat.ShaderCompat;
import com.dorrilio.config.OptimizerConfig;

import java.util.Objects;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ParticleStatus;

/**
 * Write path for quality settings.
 *
 * <p>The options are written without saving; whether a chunk rebuild is needed
 * is determined by DIFFING the build-affecting options (graphics mode, AO, biome
 * blend radius) and reported in the result.
 */
public final class SettingsApplier {

    private final ShaderCompat shaders;
    private final DistantHorizonsCompat dh;
    /**
     * Null until the first apply(); handed out only as a copy.
     */
    private QualityConfig current;

    public SettingsApplier(ShaderCompat shaders, DistantHorizonsCompat dh) {
        this.shaders = shaders;
        this.dh = dh;
    }

    public QualityConfig current() { return current == null ? null : current.copy(); }

    /** Maximum render distance, based on the max heap. */
    public static int maxDistance() {
        long maxHeap = Runtime.getRuntime().maxMemory();
        // The threshold is decimal bytes, e.g. a 2 GB heap allows 32 chunks and a 768 MB heap
        // allows 16.
        return (maxHeap >= 1000L * 1000 * 1000) ? 32 : 16;
    }

    public static int clampRd(int rd) {
        // e.g. 40 becomes 32 (or 16 on a small heap), and 0 becomes 2.
        return Math.max(2, Math.min(maxDistance(), rd));
    }

    /**
     * Apply a configuration.
     *
     * @return what changed: render distance, chunk rebuild needed, shader reload
     */
    public ApplyResult apply(QualityConfig c) {
        Options o = Minecraft.getInstance().options;
        boolean rebuild = false;

        int rd = clampRd(c.renderDistance);
        // Compared before the set on the next line; Objects.equals handles the boxed Integer that
        // the option returns.
        boolean rdChanged = !Objects.equals(o.renderDistance().get(), rd);
        o.renderDistance().set(rd);
        if (OptimizerConfig.MANAGE_SIMULATION_DISTANCE.get()) {
            // Follows render distance within 5 … 12, e.g. rd 8 gives 8, rd 3 gives 5, rd 20 gives
            // 12.
            int sim = Math.max(5, Math.min(Math.min(rd, 12), maxDistance()));
            o.simulationDistance().set(sim);
        }

        // --- Build-affecting options: detect changes by diff ----------------
        GraphicsStatus gfx = graphics(c.graphics);
        // Fabulous falls back to Fancy when shaders are active or the config forbids it.
        if (gfx == GraphicsStatus.FABULOUS && (shaders.active() || !OptimizerConfig.ALLOW_FABULOUS.get()))
            gfx = GraphicsStatus.FANCY;
        // Setting only on a difference keeps rebuild false when the mode is already right.
        if (o.graphicsMode().get() != gfx) { o.graphicsMode().set(gfx); rebuild = true; }

        if (!Objects.equals(o.ambientOcclusion().get(), c.ao)) {
            o.ambientOcclusion().set(c.ao); rebuild = true;
        }

        // Clamped to the 0 … 7 range, e.g. 9 becomes 7.
        int biome = Math.max(0, Math.min(7, c.biomeBlend));
        if (!Objects.equals(o.biomeBlendRadius().get(), biome)) {
            o.biomeBlendRadius().set(biome); rebuild = true;
        }

        // --- Options without a rebuild -------------------------------------
        o.cloudStatus().set(clouds(c.clouds));
        o.particles().set(particles(c.particles));
        o.entityShadows().set(c.entityShadows);
        // Snap to 0.25 steps and clamp to 0.5 … 5.0.
        double ent = Math.max(0.5, Math.min(5.0, Math.round(c.entityDistance * 4.0) / 4.0));
        // Worked values: 1.1 gives 4.4, which rounds to 4, so 1.0; 0.3 gives 1.2, which rounds to
        // 1, so 0.25, then raised to 0.5.
        o.entityDistanceScaling().set(ent);

        // --- Distant Horizons ----------------------------------------------
        if (dh.active()) {
            // Distance 0 or below is skipped, but quality 0 is applied.
            if (c.dhDistance > 0) dh.setDistance(c.dhDistance);
            if (c.dhQuality >= 0) dh.setQuality(c.dhQuality);
        }

        // --- Shaders: only ONE apply call for everything -------------------
        boolean shaderReloaded = false;
        // Called only when at least one shader field is set and the shader mod can be managed, so
        // an all −1 config never triggers a reload.
        if ((c.shaderProfile >= 0 || c.shadowLevel >= 0 || c.effectsLevel >= 0) && shaders.manageable()) {
            shaderReloaded = shaders.apply(c.shaderProfile, c.shadowLevel, c.effectsLevel);
        }

        // Stores a copy, so later edits to the caller's object do not leak in; only render
        // distance is replaced by the clamped value, and the other fields keep what was requested
        // (e.g. graphics 2 even after a Fabulous downgrade).
        current = c.copy();
        current.renderDistance = rd;
        return new ApplyResult(rdChanged, rebuild, shaderReloaded);
    }

    /** Snapshot of the current vanilla settings. */
    public static QualityConfig snapshotVanilla() {
        Options o = Minecraft.getInstance().options;
        QualityConfig c = new QualityConfig();
        // Marks the snapshot as a custom level rather than a detail preset.
        c.detail = -1; // vanilla = custom level
        c.renderDistance = o.renderDistance().get();
        GraphicsStatus g = o.graphicsMode().get();
        c.graphics = g == GraphicsStatus.FAST ? 0 : g == GraphicsStatus.FABULOUS ? 2 : 1;
        CloudStatus cl = o.cloudStatus().get();
        c.clouds = cl == CloudStatus.OFF ? 0 : cl == CloudStatus.FAST ? 1 : 2;
        c.ao = o.ambientOcclusion().get();
        c.biomeBlend = o.biomeBlendRadius().get();
        ParticleStatus p = o.particles().get();
        c.particles = p == ParticleStatus.MINIMAL ? 0 : p == ParticleStatus.DECREASED ? 1 : 2;
        c.entityShadows = o.entityShadows().get();
        c.entityDistance = o.entityDistanceScaling().get();
        // Set to −1, so applying the snapshot never touches shaders or Distant Horizons.
        c.shaderProfile = -1; c.shadowLevel = -1; c.effectsLevel = -1; c.dhDistance = -1; c.dhQuality = -1;
        return c;
    }

    private static GraphicsStatus graphics(int i) {
        // Any value other than 0 or 2 maps to Fancy, e.g. −1 or 7.
        return switch (i) { case 0 -> GraphicsStatus.FAST; case 2 -> GraphicsStatus.FABULOUS; default -> GraphicsStatus.FANCY; };
    }

    private static CloudStatus clouds(int i) {
        // Any value other than 0 or 1 maps to Fancy clouds.
        return switch (i) { case 0 -> CloudStatus.OFF; case 1 -> CloudStatus.FAST; default -> CloudStatus.FANCY; };
    }

    private static ParticleStatus particles(int i) {
        // Any value other than 0 or 1 maps to All.
        return switch (i) { case 0 -> ParticleStatus.MINIMAL; case 1 -> ParticleStatus.DECREASED; default -> ParticleStatus.ALL; };
    }

    /** Result of an apply: what changed. */
    public record ApplyResult(boolean rdChanged, boolean chunkRebuild, boolean shaderReloaded) {}
}
