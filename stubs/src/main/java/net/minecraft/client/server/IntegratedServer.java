// Stand-in for the game's integrated (singleplayer) server.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(ServerLevel overworld) { super(overworld); }
}
