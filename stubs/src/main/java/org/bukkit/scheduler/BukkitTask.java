// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.scheduler;

public interface BukkitTask {
}
