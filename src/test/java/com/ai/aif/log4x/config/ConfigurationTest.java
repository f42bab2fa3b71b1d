/*
 * Checks how settings are read from three sources: the test class path's log4x.yaml, a JSON file
 * read through JsonConfigurationFactory, and YAML text passed to reconfigure. The reconfigure
 * cases include text that cannot be parsed and values that are refused. After each test the
 * factory rereads its own source, so settings from one test do not leak into the next.
 */
package com.ai.aif.log4x.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.Log4xTestSupport;
import com.ai.aif.log4x.config.json.JsonConfigurationFactory;
import com.ai.aif.log4x.message.format.Trace;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class ConfigurationTest extends Log4xTestSupport {

    @After
    public void readTheFileAgain() {
        // Calling reconfigure with no argument reloads from the factory's own source and drops the
        // text a test passed in.
        ConfigurationFactory.getInstance().reconfigure();
    }

    @Test
    public void yamlOnTheClassPathSetsWhatTheLibraryDoes() throws Exception {
        Configuration config = Log4xManager.config();
        assertEquals("TEST", config.getSysCode());
        assertEquals("WARNING", config.getDebugLevel());
        assertEquals(3, config.getMaxHistory());
        assertEquals("TEST-TRACE-TOPIC", TypeMapper.getTopic("Trace"));
        assertEquals("TEST-AUDIT-TOPIC", TypeMapper.getTopic("Audit"));

        Log4xClient client = Log4xManager.client();
        // Five traces are started: health.check is kept out by the filter and the four order
        // traces go through sampling.
        for (String service : new String[]{"health.check", "order.1", "order.2", "order.3", "order.4"}) {
            Trace trace = client.getTrace();
            trace.setServiceName(service);
            client.startTrace(trace);
            client.finishTrace(true);
        }
        Trace marker = client.getTrace();
        marker.setServiceName("marker");
        // The marker goes through logTrace, outside any start and finish pair, and the wait for
        // its line comes before the counts below, which use a count of 0 and so do not wait
        // themselves.
        client.logTrace(marker);

        awaitLines("\"serviceName\":\"marker\"", 1);
        // sampleRatio 1/2 sends every second trace, the filter none of health.*
        assertEquals(2, awaitLines("\"serviceName\":\"order.", 0).size());
        assertEquals(0, awaitLines("health.check", 0).size());
        awaitLines("\"sysCode\":\"TEST\"", 3);
    }

    @Test
    public void jsonOnTheClassPathIsReadTheSameWay() {
        JsonConfigurationFactory factory = new JsonConfigurationFactory();
        assertTrue(factory.isActive());
        Configuration config = factory.createConfiguration();
        assertEquals("file", config.getProducerType());
        assertEquals("JSON-LOG-TOPIC", config.getLogTopic());
        assertTrue(config.isLogMaskEnabled());
        // The "card" mask is a compiled pattern that matches a 16-digit number as a whole.
        assertTrue(config.getLogMaskPattern().get("card").getValue().matcher("4111111111111111").matches());
        assertEquals("/tmp/log4x-json", config.getDataDir());
        assertFalse(config.isBufferedIO());
        assertEquals(Collections.singletonList("order.create"), config.getServices("core"));
    }

    @Test
    public void reconfigureChangesWhatTheNextTraceDoes() {
        reconfigure("traceEnabled: false");
        // With tracing off, getTrace gives a trace object whose isNull is true, not a null
        // reference. The next reconfigure takes effect on the next getTrace.
        assertTrue(Log4xManager.client().getTrace().isNull());

        reconfigure("traceEnabled: true\nfilters: ['^x']");
        assertFalse(Log4xManager.client().getTrace().isNull());
        assertEquals(Collections.singletonList("^x"), Log4xManager.config().getFilters());
    }

    @Test
    public void unreadableTextOrRefusedValuesKeepTheDefaults() {
        // The unclosed bracket makes the YAML unreadable, and the asserts show the defaults in
        // force: tracing off and the LOG4X-TRACE-TOPIC topic.
        reconfigure("traceEnabled: [true");
        assertFalse(Log4xManager.config().isTraceEnabled());
        assertEquals("LOG4X-TRACE-TOPIC", TypeMapper.getTopic("Trace"));

        // Settings are checked value by value here: a non-numeric buffer size leaves 2000,
        // sampleRatio 2 leaves 1.0, "50%" ends up as 0.5, and a blank dataDir falls back to a path
        // ending in "data".
        reconfigure("localBufferSize: many\nmessage:\n  trace:\n    sampleRatio: 2\n  metric:\n    thread:\n"
                + "      dumpThreshold: 50%\nfile:\n  dataDir: ' '");
        Configuration config = Log4xManager.config();
        assertEquals(2000, config.getLocalBufferSize());
        assertEquals(1.0f, config.getSampleRatio(), 0f);
        assertEquals(0.5f, config.getThreadDumpThreshold(), 0f);
        assertTrue(config.getDataDir().endsWith("data"));
    }

    @Test(expected = RuntimeException.class)
    public void securityAuthWithoutPrincipalIsRefused() {
        // Turning on useSecurityAuth with no principal given makes reconfigure throw a
        // RuntimeException.
        reconfigure("useSecurityAuth: true");
    }
}
