// Stand-in for the Paper server: tasks queued from any thread, run on the server thread tick by tick.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    /** Filled by any thread; only the server thread drains it into {@link #tasks}. */
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // As in Bukkit, even a delay of 0 waits for the next tick.
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1, delay), period);
        incoming.add(task);
        return task;
    }

    /** Runs the tasks due at this tick, in the order they fall due, then by age. */
    void heartbeat(long tick) {
        currentTick = tick;
        for (Task task; (task = incoming.poll()) != null; ) {
            tasks.add(task);
        }
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (!task.cancelled && task.nextRun <= tick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task task : due) {
            // An earlier task of this tick may have cancelled it.
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable e) {
                server.error("Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", e);
            }
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                task.done = true;
            }
        }
        tasks.removeIf(t -> t.cancelled || t.done);
    }

    void cancelTasks(Plugin plugin) {
        incoming.forEach(t -> t.cancelled |= t.plugin == plugin);
        tasks.forEach(t -> t.cancelled |= t.plugin == plugin);
    }

    static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;
        private volatile boolean done;

        Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
