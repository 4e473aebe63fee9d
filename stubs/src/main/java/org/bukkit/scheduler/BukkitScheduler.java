package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in written for this project: runs tasks on the server's ticks, 50 ms apart. */
public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** The same, each run on a thread other than the server's. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
