package me.project.standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in written for this project: the scheduler, run one tick at a time by the host. An
 * asynchronous task runs on a thread of its own, which the tick waits for.
 */
public class TickScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static class Task implements BukkitTask {
        final Runnable runnable;
        long nextTick;
        final long period;
        final boolean async;

        Task(Runnable runnable, long nextTick, long period, boolean async) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }
    }

    @Override
    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0, false);
    }

    @Override
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period), false);
    }

    @Override
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period), true);
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    /** Runs the tasks due at the next tick; a task with no period runs once. */
    public synchronized void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick) {
                if (task.async) {
                    // Unlike Bukkit, which runs an asynchronous task beside the main thread, this
                    // stub holds the tick until the task's thread ends.
                    run(new Thread(task.runnable, "Async task"));
                } else {
                    task.runnable.run();
                }
                task.nextTick += task.period;
                if (task.period == 0) {
                    tasks.remove(task);
                }
            }
        }
    }

    /** Starts the thread and waits for it; what it throws is printed by the thread. */
    private static void run(Thread thread) {
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
