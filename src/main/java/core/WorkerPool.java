/*
 * The engine's scheduled executor: one thread that runs the 100 ms injection cycle.
 */
package core;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class WorkerPool extends ScheduledThreadPoolExecutor {
    public WorkerPool() {
        super(1);
    }
}
