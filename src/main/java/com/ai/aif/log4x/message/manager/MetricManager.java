/*
 * Starts one daemon thread running MetricThread with this manager once metrics are enabled, and
 * getMetric builds a fresh heartbeat Metric on each call.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.thread.Log4xThreadFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Metric;
import com.ai.aif.log4x.message.thread.MetricThread;
import com.ai.aif.log4x.util.Strings;

public class MetricManager extends MessageManager {

    /**
     * Static, so the flag is shared by every instance, and volatile, so other threads see its
     * writes.
     */
    private static volatile boolean isRunning = false;

    public boolean isActive() {
        return Log4xManager.isMetricEnabled();
    }

    public Metric getMetric() {
        return Metric.heartbeat();
    }

    public synchronized void working() {
        // While metrics are disabled nothing starts and the flag stays false, so a later call can
        // still start the thread.
        if (!isActive()) {
            return;
        }
        if (!isRunning) {
            // Set before the thread starts so later calls skip it, and it is never reset here.
            isRunning = true;
            Log4xThreadFactory threadFactory = Log4xThreadFactory.createDaemonThreadFactory("MetricThread");
            Thread thread = threadFactory.newThread(new MetricThread(this));
            Logger.info("Starting thread:  {}", Strings.dquote(thread.getName()));
            thread.start();
        }
    }
}
