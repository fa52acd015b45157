// Stand-in for the server API's scheduled task: it runs on a server tick, once or every period.
package org.bukkit.scheduler;

public final class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long dueTick;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long dueTick, long period) {
        this.runnable = runnable;
        this.dueTick = dueTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs the task if it is due, and tells whether it is done.
     */
    boolean runIfDue(long tick) {
        if (!cancelled && dueTick <= tick) {
            runnable.run();
            dueTick += period;
            cancelled |= period <= 0;
        }
        return cancelled;
    }
}
