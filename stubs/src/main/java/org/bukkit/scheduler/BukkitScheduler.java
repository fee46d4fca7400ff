package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's scheduler. Main-thread tasks run when the server calls {@link #tick()}
 * (20 times a second, or by hand in tests); async tasks run at once on a thread of their own.
 */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
    private long currentTick;

    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(0, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task, "async-task").start();
    }

    /** One main-thread tick: runs every task that is due and not cancelled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<BukkitTask>();
        synchronized (this) {
            currentTick++;
            for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext();) {
                BukkitTask task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.nextTick <= currentTick) {
                    due.add(task);
                    if (task.period == 0) it.remove(); else task.nextTick += task.period;
                }
            }
        }
        for (BukkitTask task : due) {
            if (!task.cancelled) task.task.run();
        }
    }
}
