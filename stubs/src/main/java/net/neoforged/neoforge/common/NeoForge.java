// Stand-in for NeoForge's game event bus; the host builds a new one at each start.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /**
     * Not final here, unlike NeoForge's constant, so the bus can be replaced.
     */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
