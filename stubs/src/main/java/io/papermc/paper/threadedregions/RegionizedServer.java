// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package io.papermc.paper.threadedregions;

/** Folia's marker: the stand-in server shows this class to plug-ins only when it runs as Folia. */
public final class RegionizedServer {

    private RegionizedServer() {
    }
}
