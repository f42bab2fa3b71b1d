/*
 * Builds the settings of the log4x tracing agent from a flat Properties object. loadProperties
 * reads each known key and keeps the field default when the value is blank. It also copies every
 * "kafka."-prefixed key, with the prefix stripped, into a separate Kafka Properties. Configured
 * topic names are appended to that map's compressed.topics entry when the entry exists.
 * Comma-separated service and entrance lists become Filter matchers that isKeyServiceMatched and
 * isEntrance consult. The setters for those lists rebuild the matcher, while the other setters and
 * getters just write and read fields, some also printing a timestamped notice.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.util.Strings;
import com.ai.aif.log4x.util.TraceUtils;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Mutable holder: getters return whatever the last load or setter stored, and nothing re-validates
 * values written through setters.
 */
@Deprecated
public class TraceConfig {
    /* 应用问题反馈标记 */
    // 应用问题反馈标记
    private boolean flushErrorMessage = false;

    /* 基础配置 */
    // 消息发送组件对象 
    private String appender = "kafka";
    // Kafka配置
    private Properties kafkaProperties;
    // Trace跟踪功能启用状态
    private boolean traceEnabled = false;
    // 业务日志功能启用状态
    private boolean logEnabled = false;
    // 性能日志功能启用状态
    private boolean performanceLogEnabled = false;
    // 采样率
    private float ratio = 1.0f;
    // 采样率倒数
    private int sampleRecip = 1;
    // 探针类型
    private String probeType = "";
    // 【消息队列管理】消息发送队列大小(default 5,000)
    private int queueSize = 5000;
    // 【消息存储管理】本地存储的日志文件大小MByte（default 100MB）
    private int maxFileSize = 100;
    // 【消息处理管理】批处理消息数(default 1)
    private int batchSize = 1;
    // 透传属性，此字段不做处理
    private String dimension = "";
    // 本地存储的日志文件路径
    private String appenderLogFileDir = "";
    // 资源信息是否上报，true表示上报，false表示不上报
    private boolean metricFlag = false;

    /* Kafka存储主题 */
    // 监控主题
    private String metricTopic = "CRM-METRIC-TOPIC";
    // Trace信息反馈主题
    private String traceTopic = "CRM-TRACE-TOPIC";
    // 日志主题
    private String logTopic = "CRM-LOG-TOPIC";
    // 性能统计数据主题
    private String performanceLogTopic = "CRM-PERFORMANCE_LOG_TOPIC";

    /* 基础配置 */
    // 消息过滤器
    private String msgFilter = "";
    // 日志信息格式兼容属性
    private boolean msgFormatCompatible = true;

    // 调试标记
    private boolean debugEnabled = false;

    /* 容器整合 */
    // 应用服务器IP地址
    private String appServerIPConfig = "";

    // 关键字过滤匹配器，优先使用include过滤，未配置include时使用exclude过滤
    private Filter keyServiceFilter = Filter.MATCHED;
    // 关键字过滤-包含规则
    private String serviceIncludes;
    // 关键字过滤-排除规则
    private String serviceExcludes;

    // 入口程序过滤配置及匹配器
    private String entranceConfig;
    /**
     * Replaced whenever loadEntranceConfig runs; until a non-blank entrance list is loaded,
     * isEntrance consults Filter.MISMATCHED.
     */
    private Filter entranceFilter = Filter.MISMATCHED;


    // 监控日志打印间隔
    private int monitorLogIntervalMs = 100000;

    /**
     * Leaves every field at its declared default; kafkaProperties, serviceIncludes,
     * serviceExcludes and entranceConfig stay null until set.
     */
    public TraceConfig() {
    }

    /**
     * conf must be non-null, since each lookup calls conf.getProperty on it directly.
     */
    public TraceConfig(Properties conf) {
        loadProperties(conf);
    }

    private void loadProperties(Properties conf) {
        // Must run first, because the topic blocks below append to the compressed.topics entry of
        // this map.
        kafkaProperties = getKafkaConfig(conf);

        // Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
        // turns the feature off rather than keeping the default.
        if (Strings.isNotBlank(getConfigValueByKey("trace.enable", conf))) {
            traceEnabled = Boolean.valueOf(getConfigValueByKey("trace.enable", conf));
        }
        // The warning also prints when the key is absent, because the default is false.
        if (!traceEnabled) {
            System.out.println("[Warning] Log4x trace disabled!");
        }

        if (Strings.isNotBlank(getConfigValueByKey("log.enable", conf))) {
            logEnabled = Boolean.valueOf(getConfigValueByKey("log.enable", conf));
        }
        if (!logEnabled) {
            System.out.println("[Warning] Log4x log disabled!");
        }

        if (Strings.isNotBlank(getConfigValueByKey("performance.log.enable", conf))) {
            performanceLogEnabled = Boolean.valueOf(getConfigValueByKey("performance.log.enable", conf));
        }
        if (!performanceLogEnabled) {
            System.out.println("[Warning] Log4x performance log disabled!");
        }


        // sample.ratio may be a plain number or a fraction such as "1/10"; initSampleRatio handles
        // both and may also set sampleRecip.
        if (Strings.isNotBlank(getConfigValueByKey("sample.ratio", conf))) {
            ratio = initSampleRatio(getConfigValueByKey("sample.ratio", conf));
        }

        if (Strings.isNotBlank(getConfigValueByKey("flush.error.message.enable", conf))) {
            flushErrorMessage = Boolean.valueOf(getConfigValueByKey("flush.error.message.enable", conf));
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.sender", conf))) {
            appender = getConfigValueByKey("msg.sender", conf);
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.logfile.dir", conf))) {
            appenderLogFileDir = getConfigValueByKey("msg.logfile.dir", conf);
        }

        // Numeric settings are parsed only when Strings.isNumeric accepts the text; otherwise the
        // default stays, e.g. 100 for maxFileSize.
        String value = getConfigValueByKey("msg.logfile.maxFileSize", conf);
        if (Strings.isNotBlank(value) && Strings.isNumeric(value)) {
            maxFileSize = Integer.parseInt(getConfigValueByKey("msg.logfile.maxFileSize", conf));
        }

        value = getConfigValueByKey("msg.sender.batch.size", conf);
        if (Strings.isNotBlank(value) && Strings.isNumeric(value)) {
            batchSize = Integer.parseInt(getConfigValueByKey("msg.sender.batch.size", conf));
        }

        value = getConfigValueByKey("msg.queue.size", conf);
        if (Strings.isNotBlank(value) && Strings.isNumeric(value)) {
            queueSize = Integer.parseInt(getConfigValueByKey("msg.queue.size", conf));
        }

        if (Strings.isNotBlank(getConfigValueByKey("sample.dimension", conf))) {
            dimension = getConfigValueByKey("sample.dimension", conf);
        }

        // Example: kafka.compressed.topics=A with msg.sender.trace.topic=T leaves
        // compressed.topics as "A,T", and an existing but blank entry becomes "T". Nothing is
        // added when the Kafka map lacks the key, and default topic names are never appended. The
        // same pattern repeats for the metric, log and performance-log topics in that order, with
        // no check for duplicates.
        if (Strings.isNotBlank(getConfigValueByKey("msg.sender.trace.topic", conf))) {
            traceTopic = getConfigValueByKey("msg.sender.trace.topic", conf);

            String compressedTopicKey = "compressed.topics";
            if (kafkaProperties != null && kafkaProperties.containsKey(compressedTopicKey)) {
                String topics = kafkaProperties.getProperty(compressedTopicKey);
                if (Strings.isNotBlank(topics)) {
                    kafkaProperties.put(compressedTopicKey, topics + "," + traceTopic);
                } else {
                    kafkaProperties.put(compressedTopicKey, traceTopic);
                }
            }
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.sender.metric.topic", conf))) {
            metricTopic = getConfigValueByKey("msg.sender.metric.topic", conf);

            String compressedTopicKey = "compressed.topics";
            if (kafkaProperties != null && kafkaProperties.containsKey(compressedTopicKey)) {
                String topics = kafkaProperties.getProperty(compressedTopicKey);
                if (Strings.isNotBlank(topics)) {
                    kafkaProperties.put(compressedTopicKey, topics + "," + metricTopic);
                } else {
                    kafkaProperties.put(compressedTopicKey, metricTopic);
                }
            }
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.sender.log.topic", conf))) {
            logTopic = getConfigValueByKey("msg.sender.log.topic", conf);

            String compressedTopicKey = "compressed.topics";
            if (kafkaProperties != null && kafkaProperties.containsKey(compressedTopicKey)) {
                String topics = kafkaProperties.getProperty(compressedTopicKey);
                if (Strings.isNotBlank(topics)) {
                    kafkaProperties.put(compressedTopicKey, topics + "," + logTopic);
                } else {
                    kafkaProperties.put(compressedTopicKey, logTopic);
                }
            }
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.sender.performance.log.topic", conf))) {
            performanceLogTopic = getConfigValueByKey("msg.sender.performance.log.topic", conf);

            String compressedTopicKey = "compressed.topics";
            if (kafkaProperties != null && kafkaProperties.containsKey(compressedTopicKey)) {
                String topics = kafkaProperties.getProperty(compressedTopicKey);
                if (Strings.isNotBlank(topics)) {
                    kafkaProperties.put(compressedTopicKey, topics + "," + performanceLogTopic);
                } else {
                    kafkaProperties.put(compressedTopicKey, performanceLogTopic);
                }
            }
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.sender.metric.flag", conf))) {
            metricFlag = Boolean.valueOf(getConfigValueByKey("msg.sender.metric.flag", conf));
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.content.filter", conf))) {
            msgFilter = getConfigValueByKey("msg.content.filter", conf);
        }

        if (Strings.isNotBlank(getConfigValueByKey("msg.format.compatible", conf))) {
            msgFormatCompatible = Boolean.valueOf(getConfigValueByKey("msg.format.compatible", conf));
        }


        if (Strings.isNotBlank(getConfigValueByKey("debug.enable", conf))) {
            debugEnabled = Boolean.valueOf(getConfigValueByKey("debug.enable", conf));
        }

        if (Strings.isNotBlank(getConfigValueByKey("app.server.ip.config", conf))) {
            appServerIPConfig = getConfigValueByKey("app.server.ip.config", conf);
        }

        if (Strings.isNotBlank(getConfigValueByKey("trace.probeType", conf))) {
            probeType = getConfigValueByKey("trace.probeType", conf);
        }

        // Both lists are read unconditionally, so either may be null; loadServicesFilter decides
        // which one, if any, applies.
        serviceIncludes = getConfigValueByKey("msg.service.filter.includes", conf);
        serviceExcludes = getConfigValueByKey("msg.service.filter.excludes", conf);
        loadServicesFilter();

        // Stored before loadEntranceConfig runs, because that method reads the field rather than a
        // parameter.
        entranceConfig = getConfigValueByKey("trace.entrance", conf);
        loadEntranceConfig();

        // Unlike the other numeric settings there is no separate blank check here;
        // Strings.isNumeric alone decides, and the Integer from valueOf is unboxed into the int
        // field.
        if (Strings.isNumeric(getConfigValueByKey("monitor.log.interval.ms", conf))) {
            monitorLogIntervalMs = Integer.valueOf(getConfigValueByKey("monitor.log.interval.ms", conf));
        }
    }

    /**
     * Builds a set-membership matcher from the comma-separated entrance names. Items are not
     * trimmed, so "web, job" stores " job" with its leading space. Blank or null names are always
     * denied, and with no entrance list the matcher falls back to Filter.MISMATCHED.
     */
    private void loadEntranceConfig() {
        if (Strings.isNotBlank(entranceConfig)) {
            String[] entranceConfigs = entranceConfig.split(",");
            final Set<String> entranceConfigsSet = new HashSet<>();
            for (String entranceConfigItem : entranceConfigs) {
                entranceConfigsSet.add(entranceConfigItem);
            }
            entranceFilter = new Filter<String>() {
                public Result match(String entranceName) {
                    if (Strings.isNotBlank(entranceName) && entranceConfigsSet.contains(entranceName)) {
                        return Result.ACCEPT;
                    }
                    return Result.DENY;
                }
            };
        } else {
            entranceFilter = Filter.MISMATCHED;
        }
    }

    /**
     * Includes win: when serviceIncludes is non-blank, serviceExcludes is ignored entirely.
     * Example: includes "a,b" accepts "a" and denies "c"; with includes blank and excludes "a",
     * "a" is denied and "c" accepted. In both modes a blank or null service name is denied, and
     * items match exactly with no trimming. The chosen mode is printed to standard output each
     * time this runs.
     */
    private void loadServicesFilter() {
        if (Strings.isNotBlank(serviceIncludes)) {
            String[] includeServices = serviceIncludes.split(",");
            final Set<String> includeServicesSet = new HashSet<>();
            for (String includeService : includeServices) {
                includeServicesSet.add(includeService);
            }
            keyServiceFilter = new Filter<String>() {
                public Result match(String s) {
                    if (Strings.isNotBlank(s) && includeServicesSet.contains(s)) {
                        return Result.ACCEPT;
                    }
                    return Result.DENY;
                }
            };
            System.out.println("[ INFO] Current key service filter mode : using includes setting to filter.");
        } else if (Strings.isNotBlank(serviceExcludes)) {
            String[] excludeServices = serviceExcludes.split(",");
            final Set<String> excludeServicesSet = new HashSet<>();
            for (String excludeService : excludeServices) {
                excludeServicesSet.add(excludeService);
            }
            keyServiceFilter = new Filter<String>() {
                public Result match(String s) {
                    if (Strings.isNotBlank(s) && !excludeServicesSet.contains(s)) {
                        return Result.ACCEPT;
                    }
                    return Result.DENY;
                }
            };
            System.out.println("[ INFO] Current key service filter mode : using excludes setting to filter.");
        } else {
            // With neither list set, matching is left to Filter.MATCHED.
            keyServiceFilter = Filter.MATCHED;
            System.out.println("[ INFO] Current key service filter mode : All matched.");
        }

    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Sets only ratio; sampleRecip is a separate field and is not recomputed.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getDimension() {
        return dimension;
    }

    /**
     * Returns null for missing keys; callers guard with Strings.isNotBlank or Strings.isNumeric
     * before using the value.
     */
    private String getConfigValueByKey(String key, Properties conf) {
        return conf.getProperty(key);
    }


    public boolean isTraceEnabled() {
        return traceEnabled;

    }

    /**
     * Besides storing the flag, prints a notice stamped by TraceUtils.getDateTime to standard
     * output; setLogEnabled, setDebugEnabled and setPerformanceLogEnabled do the same.
     */
    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
        System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:setTraceEnabled]  log4x trace will be set to be " + (traceEnabled ? "enabled" : "disabled") + ".");

    }

    public boolean isLogEnabled() {
        return logEnabled;

    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:setLogEnabled]  log4x log will be set to be " + (logEnabled ? "enabled" : "disabled") + ".");

    }

    /**
     * Stays 1 unless sample.ratio was given as a fraction, in which case it holds the denominator,
     * or setSampleRecip changed it.
     */
    public int getSampleRecip() {
        return sampleRecip;
    }

    public void setSampleRecip(int sampleRecip) {
        this.sampleRecip = sampleRecip;
    }

    public void setMaxFileSize(int size) {
        maxFileSize = size;
    }

    /**
     * Returns the live object, not a copy, so changes made by callers affect this configuration;
     * it holds only the kafka.-prefixed keys with the prefix removed.
     */
    public Properties getKafkaProperties() {
        return kafkaProperties;
    }

    public String getAppenderLogFileDir() {
        return appenderLogFileDir;
    }

    public boolean isFlushErrorEnable() {
        return flushErrorMessage;
    }

    public String getAppender() {
        return appender;
    }

    /**
     * Reads the same field as isMetricFlag.
     */
    public boolean getMetricFlag() {
        return metricFlag;
    }

    public void setMetricFlag(boolean metricFlag) {
        this.metricFlag = metricFlag;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setAppender(String appender) {
        this.appender = appender;
    }

    public void setAppenderLogFileDir(String path) {
        appenderLogFileDir = path;
    }

    /**
     * Replaces the map outright; the compressed.topics additions made during loading are not
     * reapplied.
     */
    public void setKafkaProperties(Properties properties) {
        kafkaProperties = properties;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public String getMetricTopic() {
        return metricTopic;
    }

    public String getTraceTopic() {
        return traceTopic;
    }

    public String getLogTopic() {
        return logTopic;
    }

    public void setTraceTopic(String traceTopic) {
        this.traceTopic = traceTopic;
    }

    public void setMetricTopic(String metricTopic) {
        this.metricTopic = metricTopic;
    }

    public void setLogTopic(String logTopic) {
        this.logTopic = logTopic;
    }

    public String getMsgFilter() {
        return msgFilter;

    }

    public void setMsgFilter(String msgFilter) {
        this.msgFilter = msgFilter;

    }

    public boolean isMetricFlag() {
        return metricFlag;

    }

    public boolean isMsgFormatCompatible() {
        return msgFormatCompatible;

    }

    public void setMsgFormatCompatible(boolean msgFormatCompatible) {
        this.msgFormatCompatible = msgFormatCompatible;

    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:setDebugEnabled]  log4x debug model will be " + (debugEnabled ? "enabled" : "disabled") + ".");

    }

    public String getProbeType() {
        return probeType;

    }

    /**
     * A key such as kafka.bootstrap.servers ends up as bootstrap.servers.
     */
    private Properties getKafkaConfig(Properties conf) {
        String prefix = "kafka.";
        return getConfigByPrefix(prefix, conf);

    }

    /**
     * Walks propertyNames, which also includes keys from conf's defaults, and copies matching
     * entries with the prefix cut off. The result is a new Properties, so the source is left
     * unchanged; it is empty when no key has the prefix.
     */
    private Properties getConfigByPrefix(String prefix, Properties conf) {
        Properties filtered = new Properties();

        Enumeration keyEnum = conf.propertyNames();

        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            if (key.startsWith(prefix)) {
                filtered.put(key.substring(prefix.length()), conf.getProperty(key));
            }
        }
        return filtered;
    }

    /**
     * Returns the sampling ratio and, for a fraction, records its denominator in sampleRecip as a
     * side effect. Example: "1/10" splits into ["1","10"], sets sampleRecip to 10 and returns 0.1.
     * A value Strings.isNumeric accepts is parsed directly and leaves sampleRecip alone. Any other
     * text, such as "1/2/3" with three parts, yields 1.0.
     */
    private float initSampleRatio(String ratio) {
        float sampleRatio = 1.0f;

        if (Strings.isBlank(ratio)) {
            return sampleRatio;
        }

        if (Strings.isNumeric(ratio)) {
            sampleRatio = Float.parseFloat(ratio);
        } else {
            String[] ele = ratio.split("/");

            if (ele.length == 2 && Strings.isNumeric(ele[0]) && Strings.isNumeric(ele[1])) {
                sampleRecip = Integer.parseInt(ele[1]);
                // The numerator is parsed as a float so the division is floating-point; integer
                // division would turn 1/10 into 0.
                sampleRatio = Float.parseFloat(ele[0]) / sampleRecip;
            }
        }

        return sampleRatio;
    }

    public String getAppServerIPConfig() {
        return appServerIPConfig;
    }

    public void setAppServerIPConfig(String appServerIPConfig) {
        this.appServerIPConfig = appServerIPConfig;
    }

    public String getPerformanceLogTopic() {
        return performanceLogTopic;
    }

    public void setPerformanceLogTopic(String performanceLogTopic) {
        this.performanceLogTopic = performanceLogTopic;
    }

    public boolean isPerformanceLogEnabled() {
        return performanceLogEnabled;
    }

    public void setPerformanceLogEnabled(boolean performanceLogEnabled) {
        this.performanceLogEnabled = performanceLogEnabled;
        System.out.println("[" + TraceUtils.getDateTime() + "] [Log4x:setPerformanceLogEnabled]  log4x performance log will be set to be " + (performanceLogEnabled ? "enabled" : "disabled") + ".");
    }

    public String getServiceIncludes() {
        return serviceIncludes;
    }

    public void setServiceIncludes(String serviceIncludes) {
        if (!Strings.equals(this.serviceIncludes, serviceIncludes)) {
            this.serviceIncludes = serviceIncludes;
            loadServicesFilter();
        }
    }

    public String getServiceExcludes() {
        return serviceExcludes;
    }

    /**
     * Rebuilds the matcher only on change, but new excludes have no effect on matching while
     * serviceIncludes is non-blank, since includes take precedence.
     */
    public void setServiceExcludes(String serviceExcludes) {
        if (!Strings.equals(this.serviceExcludes, serviceExcludes)) {
            this.serviceExcludes = serviceExcludes;
            loadServicesFilter();
        }
    }

    public String getEntranceConfig() {
        return entranceConfig;
    }

    /**
     * Rebuilds the entrance matcher only when the value differs per Strings.equals, so repeated
     * calls with the same list keep the existing matcher.
     */
    public void setEntranceConfig(String entranceConfig) {
        if (!Strings.equals(this.entranceConfig, entranceConfig)) {
            this.entranceConfig = entranceConfig;
            loadEntranceConfig();
        }
    }

    /**
     * The argument is compared against the configured entrance names; only Result.ACCEPT counts as
     * true.
     */
    public boolean isEntrance(String probeType) {
        if (entranceFilter.match(probeType) == Filter.Result.ACCEPT) {
            return true;
        }
        return false;
    }

    /**
     * True only when the current matcher returns Result.ACCEPT, so whichever of includes, excludes
     * or the all-match fallback loadServicesFilter chose decides the answer.
     */
    public boolean isKeyServiceMatched(String serviceName) {
        if (keyServiceFilter.match(serviceName) == Filter.Result.ACCEPT) {
            return true;
        }
        return false;
    }

    public int getMonitorLogIntervalMs() {
        return monitorLogIntervalMs;
    }

    public void setMonitorLogIntervalMs(int monitorLogIntervalMs) {
        this.monitorLogIntervalMs = monitorLogIntervalMs;
    }
}
