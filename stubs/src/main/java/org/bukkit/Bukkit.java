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

    // Folia's three region schedulers are served here by one object on the server's tick clock.
    public static Ticks.Regions getGlobalRegionScheduler() {
        return ((Ticks) server.getScheduler()).regions;
    }

    public static Ticks.Regions getRegionScheduler() {
        return getGlobalRegionScheduler();
    }

    public static Ticks.Regions getAsyncScheduler() {
        return getGlobalRegionScheduler();
    }
}
