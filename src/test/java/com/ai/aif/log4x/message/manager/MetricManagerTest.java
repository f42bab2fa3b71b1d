/*
 * Turns on metrics with a one-unit interval, thread categories and data-source pools. It then
 * starts two threads that the worker category's pattern matches, one spinning and one blocked on a
 * latch, and holds one pooled connection open. After a single call to MetricManager.working, it
 * reads the second Metric line printed and checks the gc, heap, thread-category and pool figures.
 */
package com.ai.aif.log4x.message.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xTestSupport;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.appframe2.complex.datasource.DataSourceFactory;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class MetricManagerTest extends Log4xTestSupport {

    /**
     * volatile makes the write in the finally block visible to the spinning thread, so its loop
     * ends.
     */
    private volatile boolean running = true;

    @Test
    public void metricThreadSendsHeapGcThreadsAndPools() throws Exception {
        // The category pattern 'test-worker' matches both thread names started below.
        reconfigure("metricEnabled: true\nmessage:\n  metric:\n    timeInterval: 1\n    thread:\n      enabled: true\n"
                + "      dumpThreshold: 0.5\n      category:\n        - {name: worker, pattern: 'test-worker'}\n"
                + "    dataSource:\n      enabled: true\n");
        final CountDownLatch idle = new CountDownLatch(1);
        startWorker("test-worker-busy", new Runnable() {
            @Override
            public void run() {
                while (running) {
                    // Calling Math.random keeps the loop running on the CPU, and the assert
                    // expects one busy thread.
                    Math.random();
                }
            }
        });
        startWorker("test-worker-idle", new Runnable() {
            @Override
            public void run() {
                try {
                    // Waiting on the latch keeps this thread blocked, so it counts toward the
                    // total but not the busy threads.
                    idle.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The connection stays open while the metrics are read, so the base pool reports one
        // active connection.
        try (Connection connection = DataSourceFactory.getDataSource().getDataSource("base").getConnection()) {
            new MetricManager().working();
            List<String> metrics = awaitLines("\"msgType\":\"Metric\"", 2);
            JsonNode metric = new ObjectMapper().readTree(metrics.get(1));

            assertTrue(metric.get("gc").has("ygc"));
            assertTrue(metric.get("heap").get("used").asLong() > 0);
            JsonNode worker = metric.get("thread").get(0);
            assertEquals("worker", worker.get("name").asText());
            assertEquals(2, worker.get("total").asInt());
            assertEquals(1, worker.get("busy").asInt());
            // busy over total is 0.5, which reaches the threshold
            assertFalse(worker.get("dumpInfo").asText().isEmpty());
            JsonNode pool = metric.get("ds").get(0);
            assertEquals("base", pool.get("name").asText());
            assertEquals(1, pool.get("active").asInt());
        } finally {
            // Both workers are stopped: the flag ends the busy loop and countDown releases the
            // idle one.
            running = false;
            idle.countDown();
        }
    }

    private static void startWorker(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        // As daemon threads, the workers do not keep the JVM running if they are still alive when
        // the tests end.
        thread.setDaemon(true);
        thread.start();
    }
}
