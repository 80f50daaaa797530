// Stand-in for NeoForge's server life-cycle event.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStartedEvent extends Event {
    /**
     * The server argument is dropped, but NeoForge's event keeps it for getServer().
     */
    public ServerStartedEvent(MinecraftServer server) {}
}
