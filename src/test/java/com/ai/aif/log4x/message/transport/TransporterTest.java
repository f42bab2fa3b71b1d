/*
 * Checks how the transporter handles a full local buffer. The console is wrapped so that the
 * transporter's sender thread blocks on its first write until a latch opens. This lets the
 * one-slot buffer fill at a known moment. One test checks that the discard policy drops messages
 * and that self-monitoring counts them. The other checks that the block policy holds the sending
 * thread until there is room.
 */
package com.ai.aif.log4x.message.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.Log4xTestSupport;
import com.ai.aif.log4x.config.DefaultConfiguration;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.message.format.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

public class TransporterTest extends Log4xTestSupport {

    /**
     * Opened when the sender thread first reaches the console.
     */
    private final CountDownLatch writing = new CountDownLatch(1);
    /**
     * Holds the sender thread inside the console write until the test opens it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    /**
     * The sender thread stops in the console producer until the gate opens, so that the buffer of one fills.
     * Other threads, such as the main thread's logging, write through.
     */
    @Before
    public void blockTheConsole() {
        System.setOut(new PrintStream(new FilterOutputStream(console) {
            @Override
            public void write(int b) throws IOException {
                // Only threads named with the Log4x-Transporter prefix are held; every other
                // thread writes straight through.
                if (Thread.currentThread().getName().startsWith("Log4x-Transporter")) {
                    writing.countDown();
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                super.write(b);
            }
        }, true));
    }

    @Test
    public void fullBufferDiscardsAndSelfMonitoringCountsIt() throws Exception {
        // The buffer holds one message. Of the 4 sent, message 0 is held in the sender, message 1
        // fills the buffer, and messages 2 and 3 are discarded, so 2 lines print and discard is 2.
        reconfigure("logEnabled: true\nlocalBufferSize: 1\nselfMonitorEnabled: true\n");
        ((DefaultConfiguration) Log4xManager.config()).setMonitorLogIntervalMs(200);
        send(4);
        gate.countDown();

        awaitLines("{\"n\":", 2);
        JsonNode counts = new ObjectMapper().readTree(awaitLines("\"msgType\":\"Monitor\"", 1).get(0));
        assertEquals("log", counts.get("transporterType").asText());
        assertEquals(4, counts.get("total").asLong());
        assertEquals(2, counts.get("discard").asLong());
        assertEquals(0, counts.get("toFile").asLong());
    }

    @Test
    public void otherPolicyWaitsForRoom() throws Exception {
        // Under the block policy, a full buffer must make the writer wait instead of dropping the
        // message.
        reconfigure("logEnabled: true\nlocalBufferSize: 1\nmessage:\n  log:\n    bufferFullPolicy: block\n");
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                send(4);
            }
        });
        loader.start();
        // The sleep gives the loader time to reach the full buffer. It must still be alive then,
        // blocked rather than discarding.
        writing.await();
        Thread.sleep(300);
        assertTrue(loader.isAlive());
        gate.countDown();

        loader.join(10000);
        // No message is lost: all four lines are printed.
        assertEquals(4, awaitLines("{\"n\":", 4).size());
    }

    private void send(int count) {
        for (int i = 0; i < count; i++) {
            Log4xManager.client().writeLog(new Log("{\"n\":" + i + "}"));
            // After message 0, sending waits until the sender is blocked with it. This makes the
            // buffer count deterministic.
            if (i == 0) {
                try {
                    writing.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
