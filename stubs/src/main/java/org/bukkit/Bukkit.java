// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit;

import standin.Ticks;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    // Folia's schedulers, served by the stand-in server's tick clock.
    public static Ticks.Regions getGlobalRegionScheduler() {
        return ((Ticks) server.getScheduler()).global;
    }

    public static Ticks.Regions getRegionScheduler() {
        return ((Ticks) server.getScheduler()).region;
    }

    public static Ticks.Regions getAsyncScheduler() {
        return ((Ticks) server.getScheduler()).async;
    }
}
