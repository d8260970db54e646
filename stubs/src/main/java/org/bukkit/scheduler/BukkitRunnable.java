// Stand-in for the Paper server and its API: a task that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * isCancelled answers false before the task is scheduled, where Paper throws
 * IllegalStateException.
 */
public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return schedule(plugin, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return schedule(plugin, delay, period);
    }

    private BukkitTask schedule(JavaPlugin plugin, long delay, long period) {
        if (task != null) throw new IllegalStateException("Already scheduled");
        task = plugin.getServer().getScheduler().schedule(plugin, this, delay, period);
        return task;
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
}
