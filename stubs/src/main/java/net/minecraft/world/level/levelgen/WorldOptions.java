// Stand-in for the game's world options: the seed.
package net.minecraft.world.level.levelgen;

public final class WorldOptions {
    private final long seed;

    /**
     * The structure and bonus-chest flags are dropped here, but the game's world options keep
     * them.
     */
    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) { this.seed = seed; }

    public long seed() { return seed; }
}
