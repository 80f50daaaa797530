// Stand-in for the game's server: its overworld, players and a task queue run on its own tick.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld;
    private final PlayerList players = new PlayerList();
    private boolean running = true;

    protected MinecraftServer(ServerLevel overworld) { this.overworld = overworld; }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return players; }

    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: the tasks queued before it. */
    public void tickServer() {
        for (int n = tasks.size(); n > 0 && running; n--) {
            Runnable r = tasks.poll();
            if (r == null) break;
            try {
                r.run();
            } catch (Exception e) {
                System.err.println("[Server] task failed: " + e);
            }
        }
    }

    public void halt() {
        running = false;
        tasks.clear();
    }
}
