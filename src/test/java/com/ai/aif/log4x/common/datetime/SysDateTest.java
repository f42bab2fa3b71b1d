/*
 * Starts a local NTP server whose replies run ahead of the real clock and points the library at it
 * through a temporary settings file. The test checks that the library's time is one SHIFT ahead of
 * the system clock. It then syncs against a port where nothing answers and checks that the offset
 * learned earlier is kept.
 */
package com.ai.aif.log4x.common.datetime;

import static org.junit.Assert.assertEquals;

import com.ai.aif.log4x.Log4xManager;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.net.examples.ntp.SimpleNTPServer;
import org.junit.Test;

public class SysDateTest {

    private static final long SHIFT = 3600 * 1000L;

    @Test
    public void currentTimeFollowsTheNtpServerAndKeepsItWhenNoneAnswers() throws Exception {
        // a server whose clock is an hour ahead
        SimpleNTPServer server = new SimpleNTPServer(0) {
            @Override
            protected void handlePacket(DatagramPacket request, long rcvTime) throws IOException {
                // Only the receive timestamp is moved two hours ahead; NTP averages the two
                // one-way differences, so the clock appears one SHIFT ahead.
                super.handlePacket(request, rcvTime + 2 * SHIFT);
            }
        };
        server.start();
        File conf = File.createTempFile("log4x", ".yaml");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("timeSyncEnabled: true\nntpServer: 127.0.0.1:" + server.getPort() + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // The settings reach the library through this system property, the same one the Amber
        // configuration test sets.
        System.setProperty("amber.config.log4x", conf.getPath());
        try {
            // The 1000 ms tolerance absorbs the round trip and the time between the two clock
            // reads.
            assertEquals(SHIFT, Log4xManager.currentTime() - System.currentTimeMillis(), 1000);
        } finally {
            server.stop();
        }

        int silentPort;
        // The bound socket reserves a port on which nothing ever replies.
        try (DatagramSocket silent = new DatagramSocket()) {
            silentPort = silent.getLocalPort();
            SysDate.tickTock("127.0.0.1:" + silentPort, 200);
        }
        assertEquals(SHIFT, SysDate.currentTime() - System.currentTimeMillis(), 1000);
    }
}
