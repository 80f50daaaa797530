package com.dorrilio;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * The stand-in game booted in-process in a test folder, driven by console lines as a player types them.
 * Standard output (chat, console answers) is kept so tests can read what came back.
 */
public final class Game {
    public final Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * This is a byte offset into out. since decodes from it, and each write stores whole bytes of
     * a complete print.
     */
    private int mark;

    private Game(Path dir) {
        this.dir = dir;
        PrintStream console = System.out;
        // Every byte goes both to the buffer and to the real console. Both write methods are
        // overridden so array writes are not split into single-byte calls.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                console.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                console.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Boots the game in dir with these extra mods; short calibrations unless the test wrote its own config. */
    public static Game start(Path dir, String gpu, String... mods) throws Exception {
        Path cfg = dir.resolve("config").resolve("dorrilio-client.toml");
        // A config the test wrote itself is kept. Only a missing one gets the short calibration
        // times.
        if (!Files.exists(cfg)) {
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, "[calibration]\nwarmupSeconds = 2\nmeasureSeconds = 2\n");
        }
        // The game object, and with it the output capture, exists before boot, so boot output is
        // captured too.
        Game g = new Game(dir);
        Main.boot(dir, List.of(mods), gpu);
        return g;
    }

    /** Boots the game again in the same folder, as a player restarting it. */
    public Game restart(String gpu, String... mods) throws Exception {
        // The config is not rewritten and the output buffer keeps everything printed so far.
        Main.boot(dir, List.of(mods), gpu);
        return this;
    }

    public Minecraft mc() { return Minecraft.getInstance(); }

    /** Types the lines and runs the game until all of them have run; returns what was printed meanwhile. */
    public String type(String... lines) {
        mark();
        for (String l : lines) Main.console(l);
        // The loop steps at least once even when the game is already idle.
        do Main.step(); while (!Main.idle());
        return since();
    }

    /** Runs the game for this long; returns what was printed meanwhile. */
    public String run(double seconds) {
        mark();
        Main.runFor(Math.round(seconds * 1000));
        return since();
    }

    /** Runs the game until the output since now contains text, or maxSeconds passed; returns that output. */
    public String runUntil(String text, double maxSeconds) {
        mark();
        long end = System.currentTimeMillis() + Math.round(maxSeconds * 1000);
        while (!since().contains(text) && System.currentTimeMillis() < end) Main.step();
        return since();
    }

    private void mark() { mark = out.size(); }

    private String since() {
        return new String(out.toByteArray(), mark, out.size() - mark, StandardCharsets.UTF_8);
    }
}
