// Stand-in for the game's client player: position, rotation and motion.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    private final UUID id;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 motion = Vec3.ZERO;

    public LocalPlayer(UUID id, double x, double y, double z) {
        this.id = id;
        setPos(x, y, z);
    }

    public UUID getUUID() { return id; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yaw) { yRot = yaw; }

    public void setXRot(float pitch) { xRot = pitch; }

    public void setDeltaMovement(Vec3 v) { motion = v; }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
}
