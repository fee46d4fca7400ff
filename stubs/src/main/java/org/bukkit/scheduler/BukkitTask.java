package org.bukkit.scheduler;

/** Stand-in for Bukkit's BukkitTask: a task waiting on the main thread, once or every period. */
public final class BukkitTask {

    final Runnable task;
    /** Ticks between runs; 0 for a task that runs once. */
    final long period;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(Runnable task, long nextTick, long period) {
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
