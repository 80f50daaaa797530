// Stand-in for the game's chunk: its position.
package net.minecraft.world.level.chunk;

public record ChunkAccess(int x, int z) {
}
