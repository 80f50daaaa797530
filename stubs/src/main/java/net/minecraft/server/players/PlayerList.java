// Stand-in for the game's player list.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new HashMap<>();

    public void add(ServerPlayer p) { players.put(p.getUUID(), p); }

    public ServerPlayer getPlayer(UUID id) { return players.get(id); }
}
