// Stand-in for the Bukkit API and server: runs tasks on the host's ticks, 20 a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * The plugin argument is ignored and nothing is returned, unlike Bukkit's runTaskLater, which
     * gives back a BukkitTask for cancelling.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), 0));
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** One server tick: runs every task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().getLogger().log(Level.WARNING, "Task threw an exception", e);
            }
        }
    }
}
