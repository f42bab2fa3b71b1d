/*
 * Sends a JVM metric, built by MetricManager, once per timeInterval seconds until the thread is
 * interrupted.
 */
package com.ai.aif.log4x.message.thread;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.manager.MetricManager;

import java.util.concurrent.TimeUnit;

/**
 * 每隔timeInterval秒发送一次JVM监控指标
 */
public class MetricThread implements Runnable {

    private final MetricManager metricManager;

    public MetricThread(MetricManager metricManager) {
        this.metricManager = metricManager;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The thread sleeps before sending, so the first metric comes one interval after
                // start; the interval is read anew on every loop.
                TimeUnit.SECONDS.sleep(Log4xManager.config().getTimeInterval());
                metricManager.sendMessage(metricManager.getMetric());
            } catch (InterruptedException e) {
                // Restoring the interrupt flag is what ends the while loop.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure is logged and the loop keeps going.
                Logger.error(e, "Failed to send the metric");
            }
        }
    }
}
