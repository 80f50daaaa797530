package com.dorrilio.core;

import com.dorrilio.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ServerData;

/** Server-specific results (RD ceiling of multiplayer servers). */
public final class ServerInfo {

    private ServerInfo() {}

    /**
     * These are static and shared. refresh() resets them first, so a failed probe never leaves the
     * previous server's cap.
     */
    private static int cachedCap = 0;   // 0 = no cap detected
    private static String cachedName = "";

    public static boolean multiplayer() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && !mc.isLocalServer();
    }

    /** Read the server cap (client-local only, via a temporary RD bump). Result cached. */
    public static int refresh() {
        Minecraft mc = Minecraft.getInstance();
        cachedCap = 0; cachedName = "";
        if (!multiplayer()) return 0;
        ServerData sd = mc.getCurrentServer();
        cachedName = (sd != null && sd.name != null) ? sd.name : "Server";
        try {
            Options o = mc.options;
            int cur = o.renderDistance().get();
            int eff = o.getEffectiveRenderDistance();
            // If the effective distance is already below the setting, something is capping it and
            // that value is the cap, so the probe is skipped.
            if (eff < cur) { cachedCap = eff; return cachedCap; } // server cap is already in effect
            // Probe: temporarily raise RD to the maximum and see what the effective distance becomes.
            int probe = SettingsApplier.maxDistance();
            // Already at the maximum means nothing higher can be probed, so no cap is reported.
            if (cur >= probe) return 0;
            o.renderDistance().set(probe);
            int atProbe = o.getEffectiveRenderDistance();
            // The player's value is restored right after reading, and the options are not saved.
            // If the set throws, the restore is skipped, because the catch swallows the exception.
            o.renderDistance().set(cur);
            if (atProbe < probe) cachedCap = atProbe; // capped below the probe
        } catch (Throwable ignored) {}
        return cachedCap;
    }

    public static int cap() { return cachedCap; }

    public static String describe() {
        if (!multiplayer()) return Lang.t("server.single");
        return cachedName + (cachedCap > 0 ? Lang.t("server.cap", cachedCap) : Lang.t("server.nocap"));
    }
}
