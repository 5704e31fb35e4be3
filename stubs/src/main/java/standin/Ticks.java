// Stand-in server (no Paper, Spigot or Folia can be had here): its scheduler.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A tick clock that moves only when told, so every run is repeatable. On Folia the Bukkit
 * scheduler refuses every call; the region schedulers serve tasks in both modes.
 */
public class Ticks implements BukkitScheduler {

    /** Folia's global, region and async schedulers, on this same clock. */
    public final Regions global = new Regions();
    public final Regions region = new Regions();
    public final Regions async = new Regions();
    private final List<Task> tasks = new ArrayList<>();
    private final boolean folia;
    private long now;

    Ticks(boolean folia) {
        this.folia = folia;
    }

    public static class Task implements BukkitTask {
        private final Plugin plugin;
        private final Object scheduler;
        private final Runnable runnable;
        private final long period;
        private long due;

        Task(Plugin plugin, Object scheduler, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.scheduler = scheduler;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    public class Regions {
        public void execute(Plugin plugin, Runnable task) {
            schedule(plugin, this, task, 1, 0);
        }

        public void execute(Plugin plugin, Location location, Runnable task) {
            schedule(plugin, this, task, 1, 0);
        }

        /** The consumer gets the task. */
        public Task runAtFixedRate(Plugin plugin, Consumer<Task> task, long delay, long period) {
            Task[] handle = new Task[1];
            handle[0] = schedule(plugin, this, () -> task.accept(handle[0]), delay, period);
            return handle[0];
        }

        public void cancelTasks(Plugin plugin) {
            cancel(plugin, this);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        refuseOnFolia();
        return schedule(plugin, this, task, delay, period);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        refuseOnFolia();
        cancel(plugin, this);
    }

    /** How many tasks wait to run. */
    public int pending() {
        return tasks.size();
    }

    /** Moves the clock on; each tick runs the tasks due then, in the order they were scheduled. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            now++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due != now || !tasks.contains(task)) continue;
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }

    private Task schedule(Plugin plugin, Object scheduler, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, scheduler, runnable, now + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** A scheduler cancels only the tasks that it scheduled. */
    private void cancel(Plugin plugin, Object scheduler) {
        tasks.removeIf(task -> task.plugin == plugin && task.scheduler == scheduler);
    }

    private void refuseOnFolia() {
        if (folia) throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
    }
}
