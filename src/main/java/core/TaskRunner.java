package core;

import common.TaskHandle;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the library's tasks in order on one background thread
 */
public final class TaskRunner {

    /**
     * One thread runs tasks in the order they are submitted. The thread is a daemon, so pending
     * tasks do not keep the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "playtime-tasks");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> Future<T> submitTask(Callable<T> task) {
        return EXECUTOR.submit(task);
    }

    /**
     * Uses the same queue as submitTask, so reward tasks run in order with all other tasks.
     */
    public static Future<TaskHandle> submitReward(Callable<TaskHandle> task) {
        return EXECUTOR.submit(task);
    }
}
