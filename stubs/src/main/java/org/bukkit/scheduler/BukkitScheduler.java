// Stand-in for the server API's scheduler: tasks on the server's ticks, and one thread for async work.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, Bukkit.getCurrentTick() + delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        return runTaskTimer(plugin, runnable, delay, 0L);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable runnable) {
        async.execute(runnable);
    }

    /**
     * Runs the tasks due on this tick, and drops those that are done.
     */
    public void tick(long tick) {
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.runIfDue(tick)) {
                tasks.remove(task);
            }
        }
    }

    /**
     * Waits until the async work handed in so far is done. The single thread runs it in order.
     */
    public void awaitAsync() throws InterruptedException, ExecutionException {
        async.submit(() -> { }).get();
    }

    public void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
    }
}
