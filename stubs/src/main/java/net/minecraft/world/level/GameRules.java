// Stand-in for the game's rules: the two boolean rules the mod sets.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle");
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle");

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> new BooleanValue()); }

    public static final class Key<T> {
        private final String id;

        private Key(String id) { this.id = id; }

        @Override
        public String toString() { return id; }
    }

    public static final class BooleanValue {
        private boolean value = true;

        /**
         * The server argument is ignored here; the game passes it to the rule's change callback.
         */
        public void set(boolean v, MinecraftServer server) { value = v; }

        public boolean get() { return value; }
    }
}
