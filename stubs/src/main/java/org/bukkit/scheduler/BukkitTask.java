package org.bukkit.scheduler;

/** Stand-in written for this project: a task the scheduler holds. */
public interface BukkitTask {
}
