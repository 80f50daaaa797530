// Stand-in for the game's client: its screen, level, player, options, window, chat and task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    private final Window window = new Window();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer server;
    private ServerData serverData;

    public Minecraft(Path gameDir) {
        this.options = new Options(gameDir, window::setFramerateLimit);
        window.setFramerateLimit(options.framerateLimit().get());
        window.setGuiScale(window.calculateScale(options.guiScale().get(), false));
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    /**
     * This stub always returns null, while the game returns the overlay it is showing, such as the
     * loading overlay.
     */
    public Overlay getOverlay() { return null; }

    /**
     * This is fixed at true, while the game reports whether its window has focus.
     */
    public boolean isWindowActive() { return true; }

    /**
     * This is fixed at false, while the game takes it from its options.
     */
    public boolean isEnforceUnicode() { return false; }

    public void setScreen(Screen next) {
        // With no screen and no world the game shows its title screen.
        if (next == null && level == null) next = new TitleScreen();
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(next));
        }
    }

    public void tell(Runnable r) { tasks.add(r); }

    /**
     * The game runs the task at once when called on its own thread, but this stub always queues it
     * for runTasks, as tell does.
     */
    public void execute(Runnable r) { tasks.add(r); }

    /** Runs the tasks queued before this call; the host calls it once a tick. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            if (r == null) break;
            try {
                r.run();
            } catch (Exception e) {
                System.err.println("[Client] task failed: " + e);
                e.printStackTrace();
            }
        }
    }

    public boolean isLocalServer() { return server != null; }

    public ServerData getCurrentServer() { return serverData; }

    public IntegratedServer getSingleplayerServer() { return server; }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    /** Enters a level as the game does on login: screen closed, then LoggingIn. */
    public void enterLevel(ClientLevel level, LocalPlayer player, IntegratedServer server, ServerData data) {
        this.level = level;
        this.player = player;
        this.server = server;
        this.serverData = data;
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public void disconnect(Screen next) {
        if (level != null || server != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            if (server != null) server.halt();
            level = null;
            player = null;
            server = null;
            serverData = null;
            options.serverRenderDistance = 0;
        }
        setScreen(next);
    }
}
