/*
 * Base for tests that capture System.out in memory around each test and load YAML settings into
 * the library. Because producers write from background threads, it also polls the captured console
 * or a file until the expected text appears. JUnit runs captureConsole before each test and
 * restoreConsole after it.
 */
package com.ai.aif.log4x;

import static org.junit.Assert.fail;

import com.ai.aif.log4x.config.ConfigurationFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Settings through the library's own reconfigure, and what the console producer prints.
 */
public abstract class Log4xTestSupport {

    /**
     * This is read when the test object is built, before captureConsole swaps the stream, so
     * restoreConsole puts back the stream that was in place before the test.
     */
    private final PrintStream originalOut = System.out;
    protected final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void captureConsole() {
        // Autoflush pushes each printed line into the buffer at once, so awaitLines can see it.
        System.setOut(new PrintStream(console, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(originalOut);
    }

    public static void reconfigure(String yaml) {
        // The text is turned into a UTF-8 stream for the current factory, and the settings it
        // gives apply JVM-wide until the next reconfigure.
        ConfigurationFactory.getInstance().reconfigure(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return the console's lines that contain the text, once there are at least count of them.
     */
    protected List<String> awaitLines(String text, int count) throws InterruptedException {
        // The loop polls every 20 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> lines = new ArrayList<String>();
        while (System.currentTimeMillis() < deadline) {
            // Each pass rescans the whole buffer from the start, so the list is cleared first to
            // avoid counting a line twice.
            lines.clear();
            for (String line : new String(console.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                if (line.contains(text)) {
                    lines.add(line);
                }
            }
            // With a count of 0 this returns on the first pass with whatever matches now, so
            // callers can count lines without waiting.
            if (lines.size() >= count) {
                return lines;
            }
            Thread.sleep(20);
        }
        fail("Expected " + count + " lines with " + text + " but got " + lines);
        // This line is never reached, because fail throws.
        return lines;
    }

    /**
     * @return the file's text, once it contains the given text.
     */
    protected static String awaitFile(File file, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // A file that does not exist yet reads as empty text, so the loop keeps waiting until
            // it is created.
            String content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (content.contains(text)) {
                return content;
            }
            Thread.sleep(20);
        }
        fail(file + " never contained " + text);
        return null;
    }
}
