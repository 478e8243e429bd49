/*
 * Runs work on one shared fixed pool of two threads; extra tasks queue, and a passed Thread serves
 * only as a Runnable.
 */
package com.weltario.miaomubao.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final int POOL_SIZE = 2;
    private static final ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);

    private ThreadUtils() {
    }

    public static void execute(Thread thread) {
        pool.execute(thread);
    }

    @Deprecated
    private static void shutdown() {
        pool.shutdown();
    }
}
