/*
 * Runs plugin tasks through Folia's global, region and async schedulers when reflection can find
 * them, and through the Bukkit scheduler otherwise. The constructor resolves each needed Method
 * once. Each scheduling method then fetches the scheduler instance again, invokes it, and falls
 * back to the Bukkit scheduler if its methods are null or the call throws. cancelAll cancels on
 * both sides because tasks may have been submitted either way.
 */
package elteto.nest.shotcrete.scheduler;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Paper と Folia の両方に対応するスケジューラ実装。
 * 
 * Folia では GlobalRegionScheduler / RegionScheduler / AsyncScheduler を
 * リフレクション経由で使用する。
 * 
 * - Paper 環境: 従来通り BukkitScheduler を使用（メインスレッドで実行）
 * - Folia 環境: GlobalRegionScheduler / RegionScheduler を使用（リージョン単位のスレッド実行）
 */
public class FoliaScheduler implements TaskScheduler {

    private final Plugin plugin;
    
    // リフレクションキャッシュ
    private Method getGlobalRegionSchedulerMethod;
    /**
     * A null field marks that API as unavailable. Lookups stop at the first failure, so fields set
     * before it stay non-null while later ones remain null.
     */
    private Method globalExecuteMethod;
    private Method globalRunAtFixedRateMethod;
    private Method globalCancelTasksMethod;
    private Method getRegionSchedulerMethod;
    private Method regionExecuteMethod;
    private Method getAsyncSchedulerMethod;
    private Method asyncCancelTasksMethod;

    /**
     * FoliaScheduler のメインコンストラクタ
     */
    public FoliaScheduler(Plugin plugin) {
        this.plugin = plugin;
        try {
            // Global Region Scheduler
            getGlobalRegionSchedulerMethod = Bukkit.class.getMethod("getGlobalRegionScheduler");
            Object globalScheduler = getGlobalRegionSchedulerMethod.invoke(null);
            // Methods are looked up on the runtime class of the returned scheduler, so they must
            // be invoked on an instance obtained the same way.
            globalExecuteMethod = globalScheduler.getClass().getMethod("execute", Plugin.class, Runnable.class);
            globalRunAtFixedRateMethod = globalScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            globalCancelTasksMethod = globalScheduler.getClass().getMethod("cancelTasks", Plugin.class);
            
            // Region Scheduler
            getRegionSchedulerMethod = Bukkit.class.getMethod("getRegionScheduler");
            Object regionScheduler = getRegionSchedulerMethod.invoke(null);
            regionExecuteMethod = regionScheduler.getClass().getMethod("execute", Plugin.class, Location.class, Runnable.class);
            
            // Async Scheduler
            getAsyncSchedulerMethod = Bukkit.class.getMethod("getAsyncScheduler");
            Object asyncScheduler = getAsyncSchedulerMethod.invoke(null);
            asyncCancelTasksMethod = asyncScheduler.getClass().getMethod("cancelTasks", Plugin.class);
        } catch (Exception ignored) {
            // リフレクション失敗時は従来の BukkitScheduler へフォールバック
        }
    }

    @Override
    public void runTask(Runnable runnable) {
        if (globalExecuteMethod != null && getGlobalRegionSchedulerMethod != null) {
            try {
                Object scheduler = getGlobalRegionSchedulerMethod.invoke(null);
                globalExecuteMethod.invoke(scheduler, plugin, runnable);
                return;
            } catch (Exception ignored) {}
        }
        // Reached when the Folia lookup failed or the reflective call threw; the task then runs on
        // the Bukkit main thread.
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }

    @Override
    public void runTaskAt(Location location, Runnable runnable) {
        if (regionExecuteMethod != null && getRegionSchedulerMethod != null) {
            try {
                Object scheduler = getRegionSchedulerMethod.invoke(null);
                regionExecuteMethod.invoke(scheduler, plugin, location, runnable);
                return;
            } catch (Exception ignored) {}
        }
        // The Bukkit fallback ignores the location and runs the task on the main thread, as
        // runTask does.
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }

    @Override
    public void runTaskTimer(Runnable runnable, long delayTicks, long periodTicks) {
        if (globalRunAtFixedRateMethod != null && getGlobalRegionSchedulerMethod != null) {
            try {
                // 最小1tickを保証
                long d = Math.max(1L, delayTicks);
                long p = Math.max(1L, periodTicks);
                Object scheduler = getGlobalRegionSchedulerMethod.invoke(null);
                // The Consumer's argument is ignored; only the Runnable is run on each period.
                Consumer<Object> taskConsumer = t -> runnable.run();
                globalRunAtFixedRateMethod.invoke(scheduler, plugin, taskConsumer, d, p);
                return;
            } catch (Exception ignored) {}
        }
        plugin.getServer().getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
    }

    @Override
    public void cancelAll() {
        // Folia のタスクをキャンセル
        try {
            if (globalCancelTasksMethod != null && getGlobalRegionSchedulerMethod != null) {
                Object global = getGlobalRegionSchedulerMethod.invoke(null);
                // Both Folia cancellations share one try, so if the global call throws, the async
                // scheduler is not cancelled.
                globalCancelTasksMethod.invoke(global, plugin);
            }
            if (asyncCancelTasksMethod != null && getAsyncSchedulerMethod != null) {
                Object async = getAsyncSchedulerMethod.invoke(null);
                asyncCancelTasksMethod.invoke(async, plugin);
            }
        } catch (Exception ignored) {}
        
        // BukkitScheduler のタスクもキャンセル
        try {
            // A separate try ensures Bukkit-side tasks are cancelled even when the Folia calls
            // fail or are unavailable.
            plugin.getServer().getScheduler().cancelTasks(plugin);
        } catch (Exception ignored) {}
    }
}
