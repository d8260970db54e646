// Stand-in for the Paper server and its API: runs scheduled tasks as the server ticks, one tick at a time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * A delay below one tick still waits for the next tick; a period of 0 runs once.
     */
    BukkitTask schedule(JavaPlugin owner, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(owner, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) continue;
            // A timer with period 0 runs once here; Paper runs it every tick.
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancel();
            }
            task.runnable.run();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public List<BukkitTask> getPendingTasks() {
        return tasks.stream().filter(task -> !task.isCancelled()).toList();
    }

    public void cancelTasks(JavaPlugin owner) {
        tasks.stream().filter(task -> task.owner == owner).forEach(BukkitTask::cancel);
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
