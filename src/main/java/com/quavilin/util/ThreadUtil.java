/*
 * Holds one shared fixed pool of four threads for background tasks. init must run before execute,
 * which otherwise drops the task silently, and init rebuilds the pool after shutdown.
 */
package com.quavilin.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程工具类
 */
public class ThreadUtil {
    private static ExecutorService executorService = null;

    public static void init() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(4);
        }
    }

    public static void execute(Runnable runnable) {
        if (executorService != null) {
            executorService.execute(runnable);
        }
    }

    public static void shutdown() {
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones, while shutdown lets them
     * finish.
     */
    public static void close() {
        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdownNow();
        }
    }
}
