// Stand-in for the game's server-side player; the client player follows its teleports.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

public class ServerPlayer {
    private final UUID id;
    private final LocalPlayer client;
    private double x, y, z;

    public ServerPlayer(UUID id, LocalPlayer client) {
        this.id = id;
        this.client = client;
        this.x = client.getX();
        this.y = client.getY();
        this.z = client.getZ();
    }

    public UUID getUUID() { return id; }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    /**
     * The level argument is ignored; the game moves the player into that level when it differs.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        client.setPos(x, y, z);
        client.setYRot(yaw);
        client.setXRot(pitch);
    }
}
