// Stand-in for the Bukkit API: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    /**
     * Unlike Bukkit, no task is returned, and scheduling the same runnable twice is not refused.
     */
    public void runTaskLater(JavaPlugin plugin, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
