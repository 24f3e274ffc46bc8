/*
 * Makes thread factories that name each thread after its pool.
 */
package com.zoho.logs.common.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {

    private ThreadUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Threads named after the pool, e.g. "upload-1", "upload-2".
     */
    public static ThreadFactory getThreadPoolFactory(String poolName) {
        // Each factory has its own counter, so two pools both named "upload" each start at
        // "upload-1". incrementAndGet makes the first name end in 1, not 0.
        AtomicInteger count = new AtomicInteger();
        return runnable -> new Thread(runnable, poolName + "-" + count.incrementAndGet());
    }
}
