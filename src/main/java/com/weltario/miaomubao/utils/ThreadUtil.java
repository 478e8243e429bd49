/*
 * Runs submitted tasks on a shared pool of two threads, so at most two run at once and the rest
 * queue.
 */
package com.weltario.miaomubao.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//通过静态类持有 创建的线程池
public class ThreadUtil {
    // *创建*  定长线程池
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * The pool calls the Thread's run() on its own worker; the passed Thread itself is never
     * started.
     */
    public static void execute(Thread thread) {
        executor.execute(thread);
    }
}
