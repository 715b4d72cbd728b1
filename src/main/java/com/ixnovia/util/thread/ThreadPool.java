package com.ixnovia.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The program's shared pool for background tasks. Threads are created as needed, reused while
 * idle and are daemon threads, so they do not keep the program alive.
 */
public class ThreadPool {

    /**
     * Made when the class loads. This is the only instance.
     */
    private static final ThreadPool pool = new ThreadPool();

    /**
     * The cached pool puts no bound on threads, and idle threads end after 60 seconds. All threads
     * are named "ThreadPool".
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadPool");
            // Tasks still running when the last non-daemon thread ends are cut off.
            t.setDaemon(true);
            return t;
        }
    });

    private ThreadPool() {
    }

    public static ThreadPool getPool() {
        return pool;
    }

    /**
     * Runs task on a pool thread; returns at once.
     */
    public void addTask(Runnable task) {
        // An exception from the task goes to the thread's uncaught-exception handler, not to the
        // caller.
        executor.execute(task);
    }
}
