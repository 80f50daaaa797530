// Stand-in for the game's options, kept in options.txt (key:value lines) in the game dir.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    private final Path file;
    private final List<OptionInstance<?>> all = new ArrayList<>();
    /** The view distance of the server played on (0 = none): caps the effective render distance. */
    public int serverRenderDistance;

    private final OptionInstance<Integer> renderDistance = add("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = add("simulationDistance", 12);
    /**
     * Enum options are saved here as lowercase names. The game saves graphicsMode and particles as
     * numbers and renderClouds as true, fast or false. Those texts fail to parse here, so a
     * game-written options.txt leaves these options at their defaults.
     */
    private final OptionInstance<GraphicsStatus> graphicsMode = add("graphicsMode", GraphicsStatus.FANCY);
    private final OptionInstance<Boolean> ambientOcclusion = add("ao", true);
    private final OptionInstance<Integer> biomeBlendRadius = add("biomeBlendRadius", 2);
    private final OptionInstance<CloudStatus> cloudStatus = add("renderClouds", CloudStatus.FANCY);
    private final OptionInstance<ParticleStatus> particles = add("particles", ParticleStatus.ALL);
    private final OptionInstance<Boolean> entityShadows = add("entityShadows", true);
    private final OptionInstance<Double> entityDistanceScaling = add("entityDistanceScaling", 1.0);
    private final OptionInstance<Boolean> enableVsync = add("enableVsync", true);
    private final OptionInstance<Integer> framerateLimit;
    private final OptionInstance<Integer> guiScale = add("guiScale", 0);

    public Options(Path gameDir, java.util.function.Consumer<Integer> onFramerateLimit) {
        this.file = gameDir.resolve("options.txt");
        framerateLimit = new OptionInstance<>("maxFps", 120, onFramerateLimit);
        all.add(framerateLimit);
        load();
    }

    private <T> OptionInstance<T> add(String key, T def) {
        OptionInstance<T> o = new OptionInstance<>(key, def, null);
        all.add(o);
        return o;
    }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<GraphicsStatus> graphicsMode() { return graphicsMode; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> guiScale() { return guiScale; }

    public int getEffectiveRenderDistance() {
        int rd = renderDistance.get();
        return serverRenderDistance > 0 ? Math.min(rd, serverRenderDistance) : rd;
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int c = line.indexOf(':');
                if (c <= 0) continue;
                String k = line.substring(0, c);
                for (OptionInstance<?> o : all) if (o.key.equals(k)) o.parse(line.substring(c + 1));
            }
        } catch (Exception e) {
            System.err.println("[Options] " + e);
        }
    }

    /**
     * The file is rewritten with only the twelve keys in the list. The game writes every option it
     * has, so any other line in an existing options.txt is lost.
     */
    public void save() {
        StringBuilder sb = new StringBuilder();
        for (OptionInstance<?> o : all) sb.append(o.key).append(':').append(o.text()).append('\n');
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[Options] " + e);
        }
    }
}
