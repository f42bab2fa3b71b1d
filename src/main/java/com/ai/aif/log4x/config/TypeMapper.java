/*
 * Resolves a message-type string to a short name and a topic, both taken from Log4xManager's
 * configuration. The static block runs reset once at class load, so the configuration must already
 * be readable by then. reset builds a fresh map and publishes it with a single assignment,
 * replacing the whole table at once. Custom message entries are added after the built-in types, so
 * a custom name matching a built-in key replaces it. Types with no entry resolve to "default" and
 * the message topic.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.Log4xManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeMapper {
    /**
     * Keys are message-type strings; each value holds the short name and the topic.
     */
    private static Map<String, Property<String, String>> mapper;

    static {
        reset();
    }

    public static void reset() {
        Map<String, Property<String, String>> initMap = new HashMap<>();

        initMap.put("Message", Property.create("default", Log4xManager.config().getMsgTopic()));
        initMap.put("Trace", Property.create("trace", Log4xManager.config().getTraceTopic()));
        initMap.put("NullTrace", Property.create("trace", Log4xManager.config().getTraceTopic()));
        initMap.put("Log", Property.create("log", Log4xManager.config().getLogTopic()));
        initMap.put("log", Property.create("log", Log4xManager.config().getLogTopic()));
        initMap.put("jsonlog", Property.create("log", Log4xManager.config().getLogTopic()));
        initMap.put("syslog", Property.create("log", Log4xManager.config().getLogTopic()));
        initMap.put("Metric", Property.create("metric", Log4xManager.config().getMetricTopic()));
        initMap.put("Monitor", Property.create("metric", Log4xManager.config().getMetricTopic()));

        List<CustomMessage> customMessageConf = Log4xManager.config().getCustomMessageConf();
        if (!customMessageConf.isEmpty()) {
            for (CustomMessage cm : customMessageConf) {
                // The custom name serves both as lookup key and as the resolved name.
                initMap.put(cm.getName(), Property.create(cm.getName(), cm.getTopic()));
            }
        }
        mapper = initMap;
    }

    public static String getName(String msgType) {
        Property<String, String> prop;
        // For example "jsonlog" gives "log", while an unregistered "Foo" gives "default".
        return (prop = mapper.get(msgType)) != null ? prop.getName() : "default";
    }

    /**
     * @return the settings of the custom message of that name, or null.
     */
    public static CustomMessage getCustomMessage(String name) {
        // Scans the configuration list rather than the map, so the first entry with a matching
        // name wins and changes show without a reset.
        for (CustomMessage cm : Log4xManager.config().getCustomMessageConf()) {
            if (cm.getName().equals(name)) {
                return cm;
            }
        }
        return null;
    }

    public static String getTopic(String msgType) {
        Property<String, String> prop;
        // Unknown types get the message topic read from the current configuration.
        return (prop = mapper.get(msgType)) != null ? prop.getValue() : Log4xManager.config().getMsgTopic();
    }
}
