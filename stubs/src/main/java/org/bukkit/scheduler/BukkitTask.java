// Stand-in for the Bukkit API: a scheduled task, which can be cancelled before or between runs.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
