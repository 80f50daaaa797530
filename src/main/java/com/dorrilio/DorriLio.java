package com.dorrilio;

import com.dorrilio.client.ClientBootstrap;
import com.dorrilio.config.OptimizerConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entry point constructed by the loader: client side only. */
@Mod(value = DorriLio.MODID, dist = Dist.CLIENT)
public final class DorriLio {
    /**
     * The client config file name follows from this id, and the tests write
     * config/dorrilio-client.toml, so renaming it moves the config file.
     */
    public static final String MODID = "dorrilio";
    public static final Logger LOGGER = LoggerFactory.getLogger("Optimiser");

    /**
     * The loader supplies the mod bus and container and builds this object once, at mod
     * construction.
     */
    public DorriLio(IEventBus modBus, ModContainer container) {
        // The config is registered first, so its values are loaded before any listener reads them.
        container.registerConfig(ModConfig.Type.CLIENT, OptimizerConfig.SPEC);
        ClientBootstrap.init(modBus, container);
    }
}
