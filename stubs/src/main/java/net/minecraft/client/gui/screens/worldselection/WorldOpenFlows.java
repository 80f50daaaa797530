// Stand-in for the game's world creation and loading: saves/FOLDER/level.dat, the integrated server, the player at spawn.
package net.minecraft.client.gui.screens.worldselection;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public class WorldOpenFlows {
    public static final UUID PLAYER = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));

    private final Minecraft mc;

    public WorldOpenFlows(Minecraft mc) { this.mc = mc; }

    private static Path saves() { return FMLPaths.GAMEDIR.get().resolve("saves"); }

    public void createFreshLevel(String folder, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        WorldDimensions dims = dimensions.apply(RegistryAccess.BUILTIN);
        Path dir = saves().resolve(folder);
        try {
            Files.createDirectories(dir);
            // level.dat is written as plain key=value text here, while the game writes compressed
            // NBT; openWorld reads this text back, so the two must stay in step.
            Files.writeString(dir.resolve("level.dat"), "LevelName=" + settings.levelName() + "\nSeed=" + options.seed()
                    + "\nBiomeCell=" + dims.biomeCell() + "\nGameType=" + settings.gameType() + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Could not create world " + folder, e);
        }
        start(options.seed(), dims);
    }

    /** Opens a saved world from its level.dat. */
    public void openWorld(String folder) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(saves().resolve(folder).resolve("level.dat"), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read world " + folder, e);
        }
        start(Long.parseLong(p.getProperty("Seed", "0")), new WorldDimensions(Integer.parseInt(p.getProperty("BiomeCell", "256"))));
    }

    private void start(long seed, WorldDimensions dims) {
        // Both server events are posted at once on the calling thread, whereas the game starts its
        // integrated server on a thread of its own.
        IntegratedServer server = new IntegratedServer(new ServerLevel(seed, dims));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        ClientLevel level = new ClientLevel(seed, dims);
        LocalPlayer player = new LocalPlayer(PLAYER, 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 1, 0.5);
        server.getPlayerList().add(new ServerPlayer(PLAYER, player));
        mc.enterLevel(level, player, server, null);
    }
}
