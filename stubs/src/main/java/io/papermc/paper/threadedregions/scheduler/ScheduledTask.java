/* Stand-in for Paper's API (no registry here serves it): only the members ClearLaggg and bStats call. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        /** This call cancelled the task. */
        CANCELLED_BY_CALLER,
        /** The task had been cancelled before. */
        CANCELLED_ALREADY
    }
}
