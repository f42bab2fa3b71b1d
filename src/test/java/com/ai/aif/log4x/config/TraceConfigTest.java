/*
 * Builds TraceConfig objects from Properties and checks three things: the tracing switch, a sample
 * ratio written as a fraction, and service matching under include lists, exclude lists or no
 * filter at all.
 */
package com.ai.aif.log4x.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class TraceConfigTest {

    @Test
    public void propertiesSetTracingSamplingAndIncludedServices() {
        Properties props = new Properties();
        props.setProperty("trace.enable", "true");
        // The fraction "1/4" is read as 0.25.
        props.setProperty("sample.ratio", "1/4");
        props.setProperty("msg.service.filter.includes", "order.create,order.pay");
        TraceConfig config = new TraceConfig(props);

        assertTrue(config.isTraceEnabled());
        assertEquals(0.25f, config.getRatio(), 0f);
        // With an include list, only the services on it match.
        assertTrue(config.isKeyServiceMatched("order.pay"));
        assertFalse(config.isKeyServiceMatched("user.login"));
    }

    @Test
    public void excludedServicesAreDeniedAndWithoutFiltersAllMatch() {
        Properties props = new Properties();
        props.setProperty("msg.service.filter.excludes", "user.login");
        TraceConfig config = new TraceConfig(props);

        // Without trace.enable, tracing is off. With only an exclude list, every service but the
        // excluded ones matches, and with no filter at all every service matches.
        assertFalse(config.isTraceEnabled());
        assertTrue(config.isKeyServiceMatched("order.pay"));
        assertFalse(config.isKeyServiceMatched("user.login"));
        assertTrue(new TraceConfig(new Properties()).isKeyServiceMatched("anything"));
    }
}
