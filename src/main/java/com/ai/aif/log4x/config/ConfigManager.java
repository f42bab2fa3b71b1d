/*
 * A deprecated lazy singleton that only hands out a shared static TraceConfig. getInstance creates
 * the instance once and guards it with a lock and the isInit flag. getTraceConfig returns the
 * static default TraceConfig. The private initialize step reloads that config and prints whether
 * trace and log are enabled.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.util.TraceUtils;

/**
 * Config handler
 */
@Deprecated
public class ConfigManager {
    private static ConfigManager _instance = null;
    private static String configFile = "log4x.properties";
    private static TraceConfig traceConfig = new TraceConfig();
    /**
     * The flag is written only after _instance is assigned, and it is volatile, so a thread that
     * reads true also sees the instance.
     */
    private static volatile Boolean isInit = false;
    private static final Object LOCK = new Object();
    /**
     * Using Singleton model
     */
    public static ConfigManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check under LOCK
        // stops two racing threads from each creating an instance.
        if (isInit.equals(false)) {
            synchronized (LOCK) {
                if (isInit.equals(false)) {
                    _instance = new ConfigManager();
                    isInit = true;
                }
            }
        }
        return _instance;
    }

    /**
     * Initialize log4x according to configurations
     */
    private static void initialize() {
        // loadConfigFromProperties returns the existing static traceConfig, so this keeps the
        // default object.
        traceConfig = loadConfigFromProperties();

        if (traceConfig.isTraceEnabled()) {
            System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:initialize]  log4x trace is enabled.");
        } else {
            System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:initialize]  log4x trace is disabled.");
        }
        if (traceConfig.isLogEnabled()) {
            System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:initialize]  log4x log is enabled.");
        } else {
            System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:initialize]  log4x log is disabled.");
        }
        if ("file".equals(traceConfig.getAppender())) {
        }
        if (traceConfig.getMetricFlag()) {
        }

    }

    private static TraceConfig loadConfigFromProperties() {
        return traceConfig;    //返回默认的traceConfig
    }

    public TraceConfig getTraceConfig() {
        return traceConfig;
    }
}
