// Stand-in host: starts the game's part, finds and constructs the mod, runs the frame and tick loop and the console.
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.blaze3d.platform.GlUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.config.DhConfigs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class Main {
    /** The singleplayer world the console's join opens; its seed is fixed so places can be named. */
    public static final String NEW_WORLD = "New World";
    public static final long NEW_WORLD_SEED = 20240613L;

    private static Minecraft mc;
    private static final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private static final List<KeyMapping> keys = new ArrayList<>();
    private static CommandDispatcher<CommandSourceStack> commands;
    private static final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private static long nextTick, waitUntil;
    private static boolean quit;
    private static int mouseX = -1, mouseY = -1;

    private Main() {}

    /**
     * Reads only --gameDir, --mods and --gpu as name/value pairs, then runs step() until a quit
     * action; the game's own Main parses its full option set and hands over to Minecraft's run
     * loop.
     */
    public static void main(String[] args) throws Exception {
        String gameDir = "run", gpu = null;
        Set<String> mods = new LinkedHashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = args[i + 1];
                case "--mods" -> mods.addAll(Arrays.asList(args[i + 1].split(",")));
                case "--gpu" -> gpu = args[i + 1];
                default -> System.err.println("Unknown argument " + args[i]);
            }
        }
        boot(Path.of(gameDir), mods, gpu);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) console.add(line);
            } catch (Exception ignored) {
            }
            console.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Game ready. Type console actions (see README), e.g. key key.dorrilio.open, /optimiser help, quit.");
        while (!quit) step();
        System.out.println("Stopping.");
    }

    /** Starts the game in the given folder: the same start as main(), for tests too. */
    public static Minecraft boot(Path gameDir, Collection<String> extraMods, String gpu) throws Exception {
        quit = false;
        console.clear();
        keys.clear();
        containers.clear();
        waitUntil = 0;
        Files.createDirectories(gameDir);
        FMLPaths.setGameDir(gameDir);
        GlUtil.setRenderer(gpu != null ? gpu : "Stand-in Renderer (software)");
        Map<String, String> found = findMods();
        Set<String> ids = new LinkedHashSet<>(List.of("minecraft", "neoforge"));
        ids.addAll(found.keySet());
        ids.addAll(extraMods);
        ModList.get().setMods(ids);

        mc = new Minecraft(FMLPaths.GAMEDIR.get());
        IEventBus modBus = BusBuilder.builder().build();
        // Replaced on every boot, so each boot starts with no game-bus listeners; in NeoForge this
        // bus is a final field created once.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        for (Map.Entry<String, String> m : found.entrySet()) {
            ModContainer c = new ModContainer(m.getKey());
            containers.put(m.getKey(), c);
            // Only an (IEventBus, ModContainer) constructor is looked up; NeoForge's loader also
            // accepts @Mod constructors taking Dist or a subset of these.
            Class.forName(m.getValue()).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, c);
        }
        // Distant Horizons publishes its config API during client setup.
        DhApi.Delayed.configs = ModList.get().isLoaded("distanthorizons") ? new DhConfigs() : null;
        modBus.post(new FMLClientSetupEvent());
        keys.addAll(modBus.post(new RegisterKeyMappingsEvent()).mappings());
        commands = new CommandDispatcher<>();
        // Client commands are gathered once at boot; NeoForge posts this event when the client
        // joins a world and merges them into the server's command tree.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        mc.setScreen(new TitleScreen());
        nextTick = System.currentTimeMillis();
        return mc;
    }

    /** Mod id to the class carrying its @Mod, for every META-INF/neoforge.mods.toml on the classpath. */
    private static Map<String, String> findMods() throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        Enumeration<URL> tomls = Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL u = tomls.nextElement();
            CommentedConfig toml;
            try (var r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(r);
            }
            List<String> classes = classesBeside(u);
            for (Config mod : toml.<List<Config>>get("mods")) {
                String id = mod.get("modId");
                for (String cn : classes) {
                    // Each class is loaded, without initialising it, just to read @Mod; NeoForge's
                    // loader finds @Mod classes from scanned bytecode and also reads mods from the
                    // mods folder, not only the classpath.
                    Mod a = Class.forName(cn, false, Main.class.getClassLoader()).getAnnotation(Mod.class);
                    if (a != null && a.value().equals(id)) out.put(id, cn);
                }
                if (!out.containsKey(id)) System.err.println("[Loader] No @Mod class for " + id);
            }
        }
        return out;
    }

    /** The class names in the jar or folder that holds this mods.toml. */
    private static List<String> classesBeside(URL toml) throws Exception {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("module-info"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
            return names;
        }
        Path root = Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".class")).toList()) {
                String rel = root.relativize(p).toString();
                names.add(rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.'));
            }
        }
        return names;
    }

    // ---- the loop -------------------------------------------------------------

    /** One frame, then a client tick when one is due (every 50 ms). */
    public static void step() {
        frame();
        long now = System.currentTimeMillis();
        // At most one tick runs per frame, and a backlog over 500 ms is dropped: after a 2 s stall
        // nextTick becomes now. The game runs up to ten catch-up ticks per frame.
        if (now >= nextTick) {
            nextTick += 50;
            if (now - nextTick > 500) nextTick = now;
            tick();
        }
    }

    /** Runs the loop for this long. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !quit) step();
    }

    /** Queues a console line, as typed on standard input. */
    public static void console(String line) { console.add(line); }

    /** True when every queued console line has run and no wait is pending. */
    public static boolean idle() { return console.isEmpty() && System.currentTimeMillis() >= waitUntil; }

    private static void frame() {
        long start = System.nanoTime();
        // The world is never drawn; the frame only parks for the time worldFrameMillis estimates.
        if (mc.level != null && mc.player != null) LockSupport.parkNanos((long) (worldFrameMillis() * 1_000_000));
        Window w = mc.getWindow();
        Graphics2D bg = w.frame().createGraphics();
        bg.setColor(mc.level != null ? new Color(0x78A7FF) : new Color(0x1B1B1F));
        bg.fillRect(0, 0, w.getWidth(), w.getHeight());
        bg.dispose();
        GuiGraphics g = new GuiGraphics(w.frame(), (int) w.getGuiScale());
        if (mc.screen != null) mc.screen.render(g, mouseX, mouseY, 0f);
        if (mc.level != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        // 260 and up is unlimited; vsync holds frames to the 60 Hz display.
        int limit = w.getFramerateLimit();
        // Vsync is read as a fixed 60 Hz cap, while the game leaves vsync to the driver at the
        // monitor's refresh rate. Menus are also not held to 60 fps here, as they are in the game.
        if (mc.options.enableVsync().get()) limit = Math.min(limit, 60);
        if (limit < 260) {
            long until = start + 1_000_000_000L / Math.max(1, limit);
            for (long left; (left = until - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
        }
    }

    /**
     * What a frame of the world costs the stand-in renderer: the chunks in view, the graphics
     * options, the biome at the player, shaders and Distant Horizons' LOD distance.
     */
    static double worldFrameMillis() {
        Options o = mc.options;
        int rd = o.getEffectiveRenderDistance();
        double ms = (2 * rd + 1) * (2 * rd + 1) * 0.004 * switch (o.graphicsMode().get()) {
            case FAST -> 1.0;
            case FANCY -> 1.25;
            case FABULOUS -> 1.6;
        };
        ms += switch (o.cloudStatus().get()) { case FANCY -> 0.4; case FAST -> 0.2; case OFF -> 0; };
        ms += switch (o.particles().get()) { case ALL -> 0.3; case DECREASED -> 0.15; case MINIMAL -> 0; };
        ms += (o.ambientOcclusion().get() ? 0.3 : 0) + (o.entityShadows().get() ? 0.2 : 0)
                + o.biomeBlendRadius().get() * 0.08 + o.entityDistanceScaling().get() * 0.3;
        Holder<Biome> b = mc.level.getBiome(mc.player.blockPosition());
        if (b.is(BiomeTags.IS_JUNGLE) || b.is(Biomes.DARK_FOREST) || b.is(Biomes.MANGROVE_SWAMP) || b.is(Biomes.CHERRY_GROVE)) ms *= 1.8;
        else if (b.is(BiomeTags.IS_FOREST) || b.is(BiomeTags.IS_TAIGA)) ms *= 1.3;
        ModList ml = ModList.get();
        if ((ml.isLoaded("oculus") || ml.isLoaded("iris")) && IrisApi.getInstance().isShaderPackInUse()) ms = ms * 1.6 + 2;
        if (DhApi.Delayed.configs != null && Boolean.TRUE.equals(DhApi.Delayed.configs.graphics().renderingEnabled().getValue())) {
            ms += DhApi.Delayed.configs.graphics().chunkRenderDistance().getValue() / 64.0 * 0.6;
        }
        return ms;
    }

    private static void tick() {
        IntegratedServer server = mc.getSingleplayerServer();
        // The integrated server ticks here, on the client thread and in step with client ticks;
        // the game's integrated server has its own thread and tick clock.
        if (server != null) server.tickServer();
        mc.runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (mc.screen != null) mc.screen.tick();
        if (System.currentTimeMillis() >= waitUntil) {
            String line = console.poll();
            if (line != null) action(line);
        }
    }

    // ---- the console ----------------------------------------------------------

    /** Carries out one console action now. */
    public static void action(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        System.out.println("> " + line);
        try {
            if (line.startsWith("/")) {
                try {
                    commands.execute(line.substring(1), new CommandSourceStack());
                } catch (CommandSyntaxException e) {
                    mc.gui.getChat().addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
                }
                return;
            }
            String[] a = line.split("\\s+");
            switch (a[0]) {
                case "key" -> {
                    KeyMapping k = keys.stream().filter(m -> m.getName().equals(a[1])).findFirst().orElse(null);
                    if (k == null) System.out.println("No key mapping named " + a[1]);
                    else k.press();
                }
                case "screen" -> mc.setScreen(switch (a[1]) {
                    case "options" -> new OptionsScreen(new TitleScreen());
                    case "video" -> new VideoSettingsScreen(new OptionsScreen(new TitleScreen()));
                    default -> new TitleScreen();
                });
                case "config" -> {
                    ModContainer c = containers.get(a[1]);
                    IConfigScreenFactory f = c == null ? null : c.getCustomExtension(IConfigScreenFactory.class).orElse(null);
                    if (f == null) System.out.println("No config screen for " + a[1]);
                    else mc.setScreen(f.createScreen(c, mc.screen));
                }
                case "click" -> {
                    mouseX = Integer.parseInt(a[1]);
                    mouseY = Integer.parseInt(a[2]);
                    if (mc.screen != null && mc.screen.mouseClicked(mouseX, mouseY, 0) && mc.screen != null) {
                        mc.screen.mouseReleased(mouseX, mouseY, 0);
                    }
                }
                case "scroll" -> {
                    if (mc.screen != null) mc.screen.mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
                }
                case "esc" -> {
                    if (mc.screen != null) mc.screen.onClose();
                }
                case "widgets" -> widgets();
                case "shot" -> {
                    ImageIO.write(mc.getWindow().frame(), "png", new File(a[1]));
                    System.out.println("Saved " + new File(a[1]).getAbsolutePath());
                }
                case "clipboard" -> System.out.println(mc.keyboardHandler.getClipboard());
                case "wait" -> waitUntil = System.currentTimeMillis() + Math.round(Double.parseDouble(a[1]) * 1000);
                case "quit" -> quit = true;
                case "join" -> join();
                case "connect" -> connect(a[1], Integer.parseInt(a[2]));
                case "leave" -> {
                    if (mc.level == null) System.out.println("Not in a world");
                    else {
                        mc.level.disconnect();
                        mc.disconnect(new TitleScreen());
                    }
                }
                case "tp" -> tp(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                default -> System.out.println("Unknown action: " + a[0]);
            }
        } catch (Exception e) {
            System.out.println("Action failed: " + e);
        }
    }

    private static void widgets() {
        if (mc.screen == null) {
            System.out.println("No screen open");
            return;
        }
        System.out.println(mc.screen.getClass().getSimpleName() + " (" + mc.screen.width + "x" + mc.screen.height + "):");
        for (AbstractWidget w : mc.screen.children()) {
            System.out.printf("  [%d,%d %dx%d] '%s'%s%s%n", w.getX(), w.getY(), w.getWidth(), w.getHeight(),
                    w.getMessage().getString(), w.active ? "" : " inactive", w.visible ? "" : " hidden");
        }
    }

    private static void join() {
        if (mc.level != null) {
            System.out.println("Already in a world");
            return;
        }
        WorldOpenFlows flows = mc.createWorldOpenFlows();
        if (Files.exists(FMLPaths.GAMEDIR.get().resolve("saves").resolve(NEW_WORLD).resolve("level.dat"))) {
            flows.openWorld(NEW_WORLD);
        } else {
            flows.createFreshLevel(NEW_WORLD, new LevelSettings(NEW_WORLD, GameType.SURVIVAL, false, Difficulty.NORMAL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT), new WorldOptions(NEW_WORLD_SEED, true, false),
                    WorldPresets::createNormalWorldDimensions, mc.screen);
        }
        System.out.println("Joined " + NEW_WORLD + " at " + mc.player.blockPosition() + " in " + biomeAtPlayer());
    }

    private static void connect(String name, int viewDistance) {
        if (mc.level != null) {
            System.out.println("Already in a world");
            return;
        }
        ClientLevel level = new ClientLevel(name.hashCode(), WorldPresets.createNormalWorldDimensions(RegistryAccess.BUILTIN));
        LocalPlayer p = new LocalPlayer(WorldOpenFlows.PLAYER, 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 1, 0.5);
        mc.options.serverRenderDistance = viewDistance;
        mc.enterLevel(level, p, null, new ServerData(name, "localhost"));
        System.out.println("Connected to " + name + " (view distance " + viewDistance + ")");
    }

    private static void tp(int x, int z) {
        if (mc.level == null) {
            System.out.println("Not in a world");
            return;
        }
        double y = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 2;
        IntegratedServer server = mc.getSingleplayerServer();
        ServerPlayer sp = server == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sp != null) sp.teleportTo(server.overworld(), x + 0.5, y, z + 0.5, mc.player.getYRot(), mc.player.getXRot());
        else mc.player.setPos(x + 0.5, y, z + 0.5);
        System.out.println("Teleported to " + mc.player.blockPosition() + " in " + biomeAtPlayer());
    }

    private static String biomeAtPlayer() {
        return mc.level.getBiome(mc.player.blockPosition()).unwrapKey().map(k -> k.location().toString()).orElse("?");
    }
}
