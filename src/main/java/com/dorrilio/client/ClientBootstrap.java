/*
 * Connects the optimiser to the game's lifecycle. init registers setup and key-mapping listeners
 * on the mod bus, offers OptimizerScreen as the mod's config screen, and subscribes tick, frame,
 * login/logout, screen-init, HUD, command and integrated-server listeners on the NeoForge game
 * bus. Most game-bus handlers just forward to the Optimiser singleton, so the optimiser itself
 * never deals with event types. The key mapping is created during key registration but read on
 * every client tick, which is why the tick handler tolerates it being null until then.
 */
package com.dorrilio.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.dorrilio.Lang;
import com.dorrilio.core.Optimiser;
import com.dorrilio.hardware.Hardware;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Wires the optimiser into the NeoForge game/mod event buses. */
public final class ClientBootstrap {

    /** Opens the optimiser menu; unbound by default. */
    private static KeyMapping openKey;

    private ClientBootstrap() {}

    /**
     * Call once while the mod is being constructed; the mod-bus listeners must be attached before
     * those lifecycle events fire, and each extra call would add every listener again.
     */
    public static void init(IEventBus modBus, ModContainer container) {
        modBus.addListener(ClientBootstrap::onClientSetup);
        modBus.addListener(ClientBootstrap::onRegisterKeys);
        // The factory passes the parent screen straight through to OptimizerScreen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new OptimizerScreen(parent));

        // Gameplay, rendering, GUI, command and server events are posted on the NeoForge game bus
        // rather than the mod bus, so these handlers are subscribed there.
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ClientBootstrap::onClientTick);
        bus.addListener(ClientBootstrap::onRenderFrame);
        bus.addListener(ClientBootstrap::onLogin);
        bus.addListener(ClientBootstrap::onLogout);
        bus.addListener(ClientBootstrap::onScreenInit);
        bus.addListener(ClientBootstrap::onRenderGui);
        bus.addListener(ClientBootstrap::onRegisterCommands);
        bus.addListener(ClientBootstrap::onServerAboutToStart);
        bus.addListener(ClientBootstrap::onServerStarted);
    }

    private static void onClientSetup(FMLClientSetupEvent e) {
        // Start hardware detection in the background.
        Hardware.get().startAsync();
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent e) {
        // Using UNKNOWN's key code leaves the mapping unbound until the player assigns a key in
        // Controls; the name and category are translation keys.
        openKey = new KeyMapping("key.dorrilio.open",
                InputConstants.UNKNOWN.getValue(), "key.categories.dorrilio");
        e.register(openKey);
    }

    private static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // openKey stays null until RegisterKeyMappingsEvent has run, so ticks before that skip key
        // handling.
        if (openKey != null) {
            // consumeClick yields true once per queued press, so draining it in a loop clears
            // every press from this tick; the menu opens only when no screen is showing, and once
            // setScreen fills mc.screen the remaining presses do nothing.
            while (openKey.consumeClick()) {
                // A null parent means the menu was opened directly from gameplay rather than from
                // another screen.
                if (mc.screen == null) mc.setScreen(new OptimizerScreen(null));
            }
        }
        // The optimiser tick runs on every client tick, whether or not the key was pressed.
        Optimiser.get().onClientTick();
    }

    private static void onRenderFrame(RenderFrameEvent.Post e) {
        Optimiser.get().onRenderFrame();
    }

    private static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        Optimiser.get().onLogin();
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        Optimiser.get().onLogout();
    }

    private static void onScreenInit(ScreenEvent.Init.Post e) {
        Screen s = e.getScreen();
        // Only these three screens get the shortcut button; Init.Post fires after the screen has
        // built its own widgets and again on each re-initialisation such as a resize, so the
        // button is added back every time.
        if (s instanceof TitleScreen || s instanceof OptionsScreen
                || s instanceof VideoSettingsScreen) {
            // The button sits at (5,5) in the top-left corner, 100 by 20 pixels, with an
            // untranslated label, and hands the current screen to OptimizerScreen as its parent.
            Button b = Button.builder(Component.literal("\u26A1 Optimiser"),
                            btn -> Minecraft.getInstance().setScreen(new OptimizerScreen(s)))
                    .bounds(5, 5, 100, 20).build();
            b.setTooltip(Tooltip.create(Lang.c("gui.button.tip")));
            e.addListener(b);
        }
    }

    private static void onRenderGui(RenderGuiEvent.Post e) {
        Optimiser.get().renderHud(e.getGuiGraphics());
    }

    /**
     * These listeners are registered only from client code, so the server events they receive come
     * from the integrated server this client starts.
     */
    private static void onServerAboutToStart(ServerAboutToStartEvent e) {
        Optimiser.get().onIntegratedServerStarting();
    }

    private static void onServerStarted(ServerStartedEvent e) {
        Optimiser.get().onIntegratedServerStarted();
    }

    /**
     * Commands registered here run on the client, so /optimiser is available even on servers
     * without the mod.
     */
    private static void onRegisterCommands(RegisterClientCommandsEvent e) {
        ClientCommands.register(e.getDispatcher());
    }
}
