/*
 * Creates threads named "Log4x-{name}-{n}", numbered from 1 for each factory instance, with the
 * daemon flag fixed when the factory is built. SysDate uses the daemon variant for its time-sync
 * scheduler.
 */
package com.ai.aif.log4x.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates log4x's own threads, named "Log4x-{name}-{n}".
 */
public class Log4xThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    /**
     * Atomic, so threads created concurrently get distinct numbers. For example, "TimeSync" yields
     * Log4x-TimeSync-1, then Log4x-TimeSync-2.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public Log4xThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public static Log4xThreadFactory createDaemonThreadFactory(String name) {
        return new Log4xThreadFactory(name, true);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "Log4x-" + name + "-" + threadNumber.getAndIncrement());
        // A daemon thread does not keep the JVM from exiting.
        thread.setDaemon(daemon);
        return thread;
    }
}
