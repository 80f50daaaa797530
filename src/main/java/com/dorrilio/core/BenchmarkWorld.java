package com.dorrilio.core;

import com.mojang.datafixers.util.Pair;
import com.dorrilio.DorriLio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Creates, marks, moves and deletes the benchmark world: a spectator-mode "Large Biomes" world for the
 * measurement, marked by a plain text file so it can be deleted automatically.
 */
public final class BenchmarkWorld {

    public static final String FOLDER = "DorriLio-Benchmark";
    private static final String MARKER = "dorrilio_benchmark.txt";
    private static final String LEGACY_MARKER = "autooptimizer_benchmark.txt"; // older versions
    /**
     * A fixed seed makes every benchmark world, and so every measurement, the same terrain.
     */
    private static final long SEED = 7_418_529_163_052_211L;

    private BenchmarkWorld() {
    }

    private static Path savesDir() {
        return FMLPaths.GAMEDIR.get().resolve("saves");
    }

    /** Whether a folder is one of our benchmark worlds (marker file present). */
    private static boolean ours(Path dir) {
        // Only the marker file makes a folder deletable; the legacy name keeps older benchmark
        // worlds cleanable.
        return Files.exists(dir.resolve(MARKER)) || Files.exists(dir.resolve(LEGACY_MARKER));
    }

    /**
     * A save-folder name that is free, or can safely become ours: old AutoOptimizer benchmark worlds are
     * removed right away, and only leftover worlds carrying the benchmark marker are reused. Never touches
     * anything that is not clearly ours.
     */
    public static String prepareFolder() {
        // Clean up old AutoOptimizer benchmark worlds.
        for (int i = 1; i < 20; i++) {
            // Old folder names are only deleted when they carry a marker, so a user world with the
            // same name is kept.
            Path legacy = savesDir().resolve(i == 1 ? "AutoOptimizer-Benchmark" : "AutoOptimizer-Benchmark-" + i);
            if (Files.exists(legacy) && ours(legacy)) deleteTree(legacy);
        }
        for (int i = 1; i < 20; i++) {
            String name = i == 1 ? FOLDER : FOLDER + "-" + i;
            Path p = savesDir().resolve(name);
            if (!Files.exists(p)) return name;         // free slot
            // An unmarked folder, or one that could not be fully deleted, is skipped and the next
            // number is tried.
            if (ours(p) && deleteTree(p)) return name; // leftover benchmark world, cleared
        }
        // After 19 taken names, a timestamp gives a name that is very likely unused.
        return FOLDER + "-" + System.currentTimeMillis(); // fallback
    }

    /** Creates a fresh benchmark world (spectator mode, cheats allowed, eternal day). */
    public static void create(Minecraft mc, String folder) {
        GameRules rules = new GameRules();
        // Fixed time and weather keep lighting and rain from changing frame rates between runs.
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);       // eternal day
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);  // no weather
        LevelSettings settings = new LevelSettings(
                "Raffman's Optimiser Benchmark",
                GameType.SPECTATOR,
                false, Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT);
        // Seed fixed, structures on, no bonus chest.
        WorldOptions options = new WorldOptions(SEED, true, false);
        mc.createWorldOpenFlows().createFreshLevel(folder, settings, options, BenchmarkWorld::dimensions, mc.screen);
    }

    // Render-heavy overworld biomes, checked by resource key and by biome tag.
    private static boolean isHeavy(Holder<Biome> b) {
        return b.is(Biomes.JUNGLE) || b.is(Biomes.BAMBOO_JUNGLE) || b.is(Biomes.SPARSE_JUNGLE)
                || b.is(Biomes.DARK_FOREST) || b.is(Biomes.MANGROVE_SWAMP) || b.is(Biomes.CHERRY_GROVE)
                || b.is(BiomeTags.IS_JUNGLE);
    }

    private static boolean isMedium(Holder<Biome> b) {
        return b.is(BiomeTags.IS_FOREST) || b.is(BiomeTags.IS_TAIGA)
                || b.is(Biomes.FLOWER_FOREST) || b.is(Biomes.OLD_GROWTH_SPRUCE_TAIGA);
    }

    private static WorldDimensions dimensions(RegistryAccess registries) {
        try {
            Registry<WorldPreset> presets = registries.registryOrThrow(Registries.WORLD_PRESET);
            // Large Biomes gives long stretches of one biome, so the flight route stays in the
            // found biome longer.
            return presets.getHolderOrThrow(WorldPresets.LARGE_BIOMES).value().createWorldDimensions();
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Large Biomes not available, using a normal world: {}", t.toString());
            // Falls back to a normal world rather than failing world creation.
            return WorldPresets.createNormalWorldDimensions(registries);
        }
    }

    /** Marks the freshly created world as a benchmark world for automatic cleanup. */
    public static void markWorld(String folder) {
        try {
            Path dir = savesDir().resolve(folder);
            // Marks only when the folder exists; if it is written too late or fails, the world is
            // not treated as ours and will not be auto-deleted.
            if (Files.isDirectory(dir)) {
                Files.writeString(dir.resolve(MARKER), "Benchmark world created by Raffman's Optimiser – deleted automatically.\n", StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * On the server thread: searches a heavy biome near the player, loads its chunk and teleports the player
     * above it. Reports the biome name ("spawn" if none was found, null on failure) on the client thread.
     */
    public static void moveToHeavyBiome(IntegratedServer server, UUID playerId, Consumer<String> done) {
        // World access must run on the server thread; the result is passed back to the client
        // thread below.
        server.execute(() -> {
            String result = null;
            try {
                ServerLevel level = server.overworld();
                ServerPlayer sp = server.getPlayerList().getPlayer(playerId);
                if (sp != null) {
                    // 6000 is noon, matching the eternal day set at creation.
                    level.setDayTime(6000L);
                    level.setWeatherParameters(1_000_000, 0, false, false);

                    BlockPos origin = sp.blockPosition();
                    Pair<BlockPos, Holder<Biome>> found = null;
                    // Search widens only when the smaller radius finds nothing, since larger
                    // searches cost more.
                    for (int radius : new int[]{1600, 3200, 6400}) { // growing search radii
                        found = level.findClosestBiome3d(BenchmarkWorld::isHeavy, origin, radius, 64, 64);
                        if (found != null) break;
                    }
                    if (found == null) {
                        // A medium biome is only tried after all heavy searches fail.
                        found = level.findClosestBiome3d(BenchmarkWorld::isMedium, origin, 3200, 64, 64);
                    }
                    BlockPos target = found != null ? found.getFirst() : origin;
                    // Loading the chunk first gives the heightmap below real terrain instead of an
                    // empty column.
                    level.getChunk(target.getX() >> 4, target.getZ() >> 4); // force-load the chunk

                    // Places the player 28 blocks above the highest blocking surface, so they are
                    // not inside trees.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, target.getX(), target.getZ()) + 28;
                    sp.teleportTo(level, target.getX() + 0.5, y, target.getZ() + 0.5, 45f, 12f);
                    // null means failure, "spawn" means no biome was found, "?" a biome without a
                    // key.
                    result = found != null
                            ? found.getSecond().unwrapKey().map(k -> k.location().toString()).orElse("?")
                            : "spawn";
                }
            } catch (Throwable t) {
                DorriLio.LOGGER.warn("[Optimiser] Benchmark teleport failed: {}", t.toString());
            }
            String r = result;
            // done is always called, also after an error, so the caller never waits forever.
            Minecraft.getInstance().execute(() -> done.accept(r));
        });
    }

    /** Disconnects from the current level, then shows {@code next}. */
    public static void leaveToMenu(Minecraft mc, Screen next) {
        if (mc.level != null) mc.level.disconnect();
        // The saving screen stays up while disconnecting; the next screen is only set after that.
        mc.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
        mc.setScreen(next);
    }

    /** Deletes the given world folder if (and only if) it is one of our benchmark worlds. */
    public static void deleteQuietly(String folder) {
        if (folder == null) return;
        Path p = savesDir().resolve(folder);
        // Never deletes a folder without our marker, even when asked by name.
        if (ours(p)) deleteTree(p);
    }

    /** Deletes a folder tree; returns false (and logs) if any file could not be removed. */
    private static boolean deleteTree(Path root) {
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse order deletes files before their folders, since a folder must be empty to be
            // removed.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
            return true;
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Could not delete old benchmark world: {}", t.toString());
            return false;
        }
    }
}
