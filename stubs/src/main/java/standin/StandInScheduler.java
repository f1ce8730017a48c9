// Stand-in for Paper's scheduler (org.bukkit.scheduler.BukkitScheduler): one thread, ticks advanced by the caller.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds all tasks in one list and runs them only when the caller calls tick(), which advances the
 * count by one tick and runs what is due on the calling thread.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Consumer<? super BukkitTask> body;
        final long period; // -1: runs once
        final boolean async;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period, boolean async) {
            this.id = nextId++; this.plugin = plugin; this.body = body; this.period = period; this.async = async;
            this.due = now + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private Task add(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        Task t = new Task(plugin, body, delay, period, async);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, t -> r.run(), 0, -1, false); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, t -> r.run(), 0, -1, true); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, t -> r.run(), delay, Math.max(1, period), false); }
    @Override public void runTaskTimer(Plugin p, Consumer<? super BukkitTask> c, long delay, long period) { add(p, c, delay, Math.max(1, period), false); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, t -> r.run(), delay, Math.max(1, period), true); }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (plugin == null || t.plugin == plugin) t.cancelled = true;
    }

    public long currentTick() { return now; }

    /** Runs the sync tasks due, then the async ones. */
    public void tick() {
        now++;
        // Async tasks also run here, on the caller's thread after the sync ones, whereas Bukkit
        // runs them on worker threads.
        for (boolean async : new boolean[] {false, true}) {
            for (Task t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.async != async || t.due > now) continue;
                if (t.period < 0) t.cancelled = true; else t.due = now + t.period;
                try {
                    t.body.accept(t);
                } catch (Throwable e) {
                    t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
                }
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /** True while a one-shot task is waiting. */
    public boolean busy() { return tasks.stream().anyMatch(t -> !t.cancelled && t.period < 0); }
}
