/*
 * All tasks share one worker thread and start in the order runProxy receives them, so a caller can
 * wait for every earlier task by queuing a no-op and waiting for it.
 */
package com.brilavan.core.common.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work, one task after another.
 */
public class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public void runProxy(Runnable runnable) {
        executor.execute(runnable);
    }
}
