/*
 * Hands out lazily created, shared thread pools. getDefaultPool builds a single WorkerPool under
 * its lock. That WorkerPool creates its ThreadPoolExecutor on the first execute and builds a new
 * one if the old one has been shut down.
 */
package com.priberix.printassistant.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskRunner {
    private static WorkerPool defaultPool = null;
    private static Object defaultLock = new Object();

    private static WorkerPool ioPool = null;
    private static Object ioLock = new Object();

    private static WorkerPool uiPool = null;
    private static Object uiLock = new Object();

    private static Map<String, WorkerPool> namedPools = new HashMap<>();
    private static Object namedLock = new Object();


    /**
     * The lock makes concurrent first callers get the same instance: 5 core threads, 5 maximum,
     * and a 5 ms keep-alive.
     */
    public static WorkerPool getDefaultPool() {
        synchronized (defaultLock) {
            if (defaultPool == null) {
                defaultPool = new WorkerPool(5, 5, 5);
            }

            return defaultPool;
        }

    }


    public static class WorkerPool {
        private ThreadPoolExecutor executor;
        private int corePoolSize;
        private int maxPoolSize;
        private long keepAliveMillis;

        private WorkerPool(int coreSize, int maxSize, long keepAliveMillis) {
            this.corePoolSize = coreSize;
            this.maxPoolSize = maxSize;
            this.keepAliveMillis = keepAliveMillis;
        }


        /**
         * synchronized so that only one executor is built at a time; a null command is ignored.
         */
        public synchronized void execute(Runnable command) {
            if (command != null) {
                if (executor == null || executor.isShutdown()) {
                    // Because the LinkedBlockingQueue is unbounded, the pool never grows past its
                    // core size. At most five tasks run at once and the rest wait in order. The
                    // keep-alive only affects threads above core, which this setup never creates.
                    executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
                }

                executor.execute(command);
            }
        }

    }


}
