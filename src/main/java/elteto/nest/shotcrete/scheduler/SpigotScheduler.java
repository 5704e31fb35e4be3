/*
 * Runs the plug-in's tasks through the server's BukkitScheduler, registering each one under this
 * plug-in on the main thread. Because every task has the same owner, cancelAll can drop all of
 * them with one cancelTasks call. runTaskAt schedules exactly as runTask does.
 */
package elteto.nest.shotcrete.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Spigot / Paper 用のスケジューラ実装。
 * 
 * BukkitScheduler を使用し、全てのタスクをメインスレッドで実行する。
 */
public class SpigotScheduler implements TaskScheduler {

    private final Plugin plugin;

    public SpigotScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runTask(Runnable runnable) {
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }

    @Override
    public void runTaskAt(Location location, Runnable runnable) {
        // Runs on the main thread and ignores the location, as FoliaScheduler's fallback does.
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }

    @Override
    public void runTaskTimer(Runnable runnable, long delayTicks, long periodTicks) {
        // Delay and period are in server ticks: the first run comes after delayTicks, then one run
        // every periodTicks.
        plugin.getServer().getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
    }

    @Override
    public void cancelAll() {
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }
}
