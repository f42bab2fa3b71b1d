/*
 * Keeps the settings that a configuration parser fills in through setters and that the rest of the
 * program reads through the Configuration getters, with the field initialisers as defaults.
 * Several setters parse text instead of storing it. The sample ratio and thread-dump threshold
 * accept decimal, "a/b" or percent text and keep the old value on bad input. The debug level also
 * reconfigures tinylog, and the directory setters expand a ${user.home} placeholder. The filter
 * list and the service lists are handed out as live objects, so callers change this object's
 * state. checkSecurityAuthConfig sees only the values set before it is called, and toString
 * renders the whole state as indented YAML-like text.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.logging.tinylog.Configurator;
import com.ai.aif.log4x.logging.tinylog.Level;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.FileUtils;
import com.ai.aif.log4x.util.Strings;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 配置文件接口的默认实现（正常情况下无需人为修改此类），配置文件解析器可通过本类构造一个完整的配置对象 <br>
 * 各属性赋初值的用途解释：初值的作用是当客户没有通过配置文件对某个配置项赋值，该属性值就使用初值。必须将设置为默认值，保证在没有配置情况下，服务貌似也能运行
 */
public class DefaultConfiguration implements Configuration {

    private static final long serialVersionUID = 1L;

    private boolean traceEnabled = false;

    private boolean logEnabled = false;

    private boolean metricEnabled = false;

    private boolean customTraceEnabled = true;

    private boolean debugEnabled = false;

    private int localBufferSize = 2000;

    private int messageBatchSize = 1;

    /**
     * Held as an enum and turned back into a name by getDebugLevel. The initialiser does not touch
     * tinylog; tinylog's levels change only through setDebugLevel.
     */
    private Level debugLevel = Level.ERROR;

    private boolean selfMonitorEnabled = false;

    /**
     * Read as milliseconds, the default of 100000 is 100 seconds. The setter stores any int
     * unchecked.
     */
    private int monitorLogIntervalMs = 100000;

    private String ipConfigPrefix = "server.ip";

    private String sysCode = "";

    private String channel = "";

    /**
     * Stays null until set, and toString then prints the text "null" under the trace section.
     */
    private String probeType = null;

    private boolean isEntrance = false;

    /**
     * Kept within 0..1 when set through the String setter. The float overload stores any value
     * unchecked.
     */
    private float sampleRatio = 1.0f;

    /**
     * Updated only by the "a/b" form of setSampleRatio(String), which stores b here. A decimal
     * ratio leaves the previous reciprocal in place, so after "1/10" and then "0.5" it still holds
     * 10.
     */
    private int sampleRecip = 1;

    private String producerType = "console";

    private String producerApi = "Java";

    /**
     * A placeholder that the constructor, setDataDir and setSecurityFileDir replace with the
     * user.home system property, or with an empty string when that property is unset.
     */
    private static final String VAR_USER_HOME = "${user.home}";

    /**
     * Still contains the placeholder here; the constructor resolves it before anything can read
     * it.
     */
    private String dataDir = VAR_USER_HOME + FileUtils.SEPARATOR + "log4x" + FileUtils.SEPARATOR + "data";

    private boolean bufferedIO = true;

    private int bufferSize = 8192;

    private int maxHistory = 7;

    private String fileNamePattern = "%d{yyyy-MM-dd}";

    /**
     * The same list instance is kept for the object's lifetime. setFilters refills it instead of
     * replacing it, so references obtained from getFilters stay current.
     */
    private List<String> filters = new ArrayList<String>();

    /**
     * Maps a group name to its service list. addServices stores the caller's list object itself,
     * and addService appends to that same object.
     */
    private Map<String, List<String>> groupServices = new HashMap<String, List<String>>();

    private String msgTopic = "LOG4X-MSG-TOPIC";

    private String traceTopic = "LOG4X-TRACE-TOPIC";

    private String logTopic = "LOG4X-LOG-TOPIC";

    private String metricTopic = "LOG4X-METRIC-TOPIC";

    /**
     * Keyed by message type, each value holding broker Properties. There is no setter, so entries
     * go in through the returned map or a subclass. toString prints every entry under the "kafka"
     * heading.
     */
    protected Map<String, Properties> messageBrokerMap = new HashMap<String, Properties>();

    /**
     * Filled only through the returned list or a subclass. toString emits the "custom" section
     * only when the list holds at least one entry.
     */
    protected List<CustomMessage> customMessageConf = new ArrayList<CustomMessage>();

    private boolean timeSyncEnabled = false;

    private String ntpServer = null;

    private String defaultBufferFullPolicy = "discard";

    /**
     * Null until set, as are the log and metric variants. Their getters return
     * defaultBufferFullPolicy whenever the field is null or blank.
     */
    private String bufferFullPolicyOfTrace;

    private String bufferFullPolicyOfLog;

    private String bufferFullPolicyOfMetric;

    private boolean partitioningByKey = true;

    private boolean traceMaskEnabled = false;

    private boolean logMaskEnabled = false;

    /**
     * Keyed by mask name. Each Property carries a type as its name and a compiled Pattern as its
     * value, and toString prints them in that layout.
     */
    protected Map<String, Property<String, Pattern>> traceMaskPattern = new HashMap<String, Property<String, Pattern>>();

    protected Map<String, Property<String, Pattern>> logMaskPattern = new HashMap<String, Property<String, Pattern>>();

    private int timeInterval = 60;

    private boolean threadGatheringEnabled = false;

    /**
     * A fraction in 0..1 when set through the String setter. The default 0.8 corresponds to "80%".
     */
    private float threadDumpThreshold = 0.8f;

    /**
     * Maps a category name to a pattern string. toString prints it quoted under
     * metric/thread/category.
     */
    protected Map<String, String> threadGatheringCategory = new HashMap<String, String>();

    private boolean dataSourceGatheringEnabled = false;

    private String dataSourceGatheringType = "Appframe";

    private boolean sqlParamCollectEnabled = true;

    /**
     * Exposed as getParamMaxLength and setParamMaxLength, whose names differ from this field's
     * name.
     */
    private int maxParamLength = 100000;

    private boolean useSecurityAuth = false;

    private String userKeytabFile = "user.keytab";

    private String userPrincipal = "";

    private String krbConfFile = "krb5.conf";

    /**
     * Resolved in the constructor and again in setSecurityFileDir. A log4x.securityFileDir JVM
     * property replaces it in both places.
     */
    private String securityFileDir = VAR_USER_HOME + FileUtils.SEPARATOR + "log4x" + FileUtils.SEPARATOR
            + "securityFiles";

    /**
     * A fully qualified class name held as text. Nothing in this class loads or checks it.
     */
    private String fetchMetaFieldImplClass = "com.ai.aif.log4x.message.format.impl.FetchMetaFieldsFromEnvImpl";

    /**
     * Maps a logical key to an environment variable name. toString looks up the "center" and
     * "cluster" keys.
     */
    private Map<String, String> envVariablesName;

    /**
     * Settles the two directory defaults before any setter runs, logs them, and installs the
     * default environment-variable name map. The logging happens before any configured debug level
     * can be applied.
     */
    public DefaultConfiguration() {

        // With user.home set to /home/app, the default dataDir becomes /home/app followed by log4x
        // and data, joined with FileUtils.SEPARATOR.
        dataDir = Strings.replace(dataDir, VAR_USER_HOME, System.getProperty("user.home", ""));
        securityFileDir = Strings.replace(securityFileDir, VAR_USER_HOME, System.getProperty("user.home", ""));
        // 优先级为JVM参数最高
        securityFileDir = System.getProperty("log4x.securityFileDir", securityFileDir);

        // Both values are logged after placeholder expansion and, for securityFileDir, after the
        // JVM property override.
        Logger.info("Will use dataDir: {}", dataDir);
        Logger.info("Will use securityFileDir: {}", securityFileDir);

        // The defaults map "center" to csf_center and "cluster" to csf_cluster.
        // setEnvVariablesName replaces the whole map rather than merging into it.
        Map<String, String> envVariablesName = new HashMap<String, String>();
        envVariablesName.put("center", "csf_center");
        envVariablesName.put("cluster", "csf_cluster");

        this.envVariablesName = envVariablesName;
    }

    /**
     * Validates only the combination of flags present at call time. It throws when security auth
     * is on but userPrincipal is null or empty, so call it after both setUseSecurityAuth and
     * setUserPrincipal.
     */
    public void checkSecurityAuthConfig() {
        if (useSecurityAuth && Strings.isEmpty(userPrincipal)) {
            throw new RuntimeException("UseSecurityAuth but not config userPrincipal");
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    @Override
    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    @Override
    public boolean isLogEnabled() {
        return logEnabled;
    }

    @Override
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    @Override
    public boolean isMetricEnabled() {
        return metricEnabled;
    }

    @Override
    public void setMetricEnabled(boolean metricEnabled) {
        this.metricEnabled = metricEnabled;
    }

    @Override
    public boolean isCustomTraceEnabled() {
        return customTraceEnabled;
    }

    @Override
    public void setCustomTraceEnabled(boolean customTraceEnabled) {
        this.customTraceEnabled = customTraceEnabled;
    }

    @Override
    public int getLocalBufferSize() {
        return localBufferSize;
    }

    public void setLocalBufferSize(int localBufferSize) {
        this.localBufferSize = localBufferSize;
    }

    @Override
    public int getMessageBatchSize() {
        return messageBatchSize;
    }

    @Override
    public void setMessageBatchSize(int messageBatchSize) {
        this.messageBatchSize = messageBatchSize;
    }

    /**
     * Returns the enum constant's name, which is "ERROR" until a valid level is set.
     */
    @Override
    public String getDebugLevel() {
        return debugLevel.name();
    }

    /**
     * A blank or unknown name makes readLevel return null, and then nothing changes: neither
     * tinylog nor the stored level.
     */
    @Override
    public void setDebugLevel(String debugLevel) {
        Level level = readLevel(debugLevel);
        if (level != null) {
            // The global level is activated first and the package override second. Reversing the
            // order would let the global call replace the INFO setting for the config package.
            Configurator.currentConfig().level(level).activate();
            // 特别设置包com.ai.aif.log4x.config的日志level为INFO
            Configurator.currentConfig().level("com.ai.aif.log4x.config", Level.INFO).activate();
            // Stored only after tinylog has been reconfigured, so the field and the active logging
            // level agree.
            this.debugLevel = level;
        }
    }

    @Override
    public boolean isSelfMonitorEnabled() {
        return selfMonitorEnabled;
    }

    public void setSelfMonitorEnabled(boolean selfMonitorEnabled) {
        this.selfMonitorEnabled = selfMonitorEnabled;
    }

    @Override
    public int getMonitorLogIntervalMs() {
        return monitorLogIntervalMs;
    }

    public void setMonitorLogIntervalMs(int monitorLogIntervalMs) {
        this.monitorLogIntervalMs = monitorLogIntervalMs;
    }

    public String getIpConfigPrefix() {
        return ipConfigPrefix;
    }

    public void setIpConfigPrefix(String ipConfigPrefix) {
        this.ipConfigPrefix = ipConfigPrefix;
    }

    @Override
    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public int getParamMaxLength() {
        return maxParamLength;
    }

    public void setParamMaxLength(int maxParamLength) {
        this.maxParamLength = maxParamLength;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public String getProbeType() {
        return probeType;
    }

    public void setProbeType(String probeType) {
        this.probeType = probeType;
    }

    @Override
    public float getSampleRatio() {
        return sampleRatio;
    }

    /**
     * Unlike the String overload, this stores the value without any range check.
     */
    public void setSampleRatio(float sampleRatio) {
        this.sampleRatio = sampleRatio;
    }

    /**
     * Accepts either a decimal such as "0.25" or a fraction "a/b". Invalid, blank or out-of-range
     * text leaves the current ratio unchanged and throws nothing.
     */
    @Override
    public void setSampleRatio(String sampleRatio) {
        // sampleRatio为具体数值
        if (isFloatNumber(sampleRatio)) {
            // Reached only when isFloatNumber already accepted the text. "NaN" parses here but
            // fails the range check below, since every comparison with NaN is false.
            try {
                float ratio = Float.parseFloat(sampleRatio);
                // Both bounds are inclusive: "0" turns sampling fully off and "1" samples
                // everything.
                if (ratio >= 0 && ratio <= 1) {
                    this.sampleRatio = ratio;
                }
            } catch (NumberFormatException e) {
                // ignore this sample ratio
            }
        }
        // 为表达式样式，则为a/b
        else if (Strings.isNotBlank(sampleRatio)) {
            // Text such as "1/10" fails Float.parseFloat, so it lands in this branch and is split
            // on "/". Text with more than one slash yields more than two parts and is ignored.
            String[] ele = sampleRatio.split("/");
            // 若配置表达式正确，则依照表达式所配置的采样率计算得出采样率；否不配置使用默认值
            if (ele.length == 2 && Strings.isNumeric(ele[0]) && Strings.isNumeric(ele[1])) {
                // "1/10" gives 1/10 = 0.1. "0/0" gives NaN and "1/0" gives Infinity; both fail the
                // range check below, so neither is stored.
                float ratio = Float.parseFloat(ele[0]) / Float.parseFloat(ele[1]);
                if (ratio >= 0 && ratio <= 1) {
                    // The denominator is kept as the sampling reciprocal, for example 10 for
                    // "1/10", and only when the ratio passed the range check.
                    sampleRecip = Integer.parseInt(ele[1]);
                    this.sampleRatio = ratio;
                }
            }
        }
    }

    @Override
    public boolean isEntrance() {
        return isEntrance;
    }

    @Override
    public void setEntrance(boolean entrance) {
        isEntrance = entrance;
    }

    @Override
    public String getProducerType() {
        return producerType;
    }

    @Override
    public void setProducerType(String producerType) {
        this.producerType = producerType;
    }

    @Override
    public String getProducerApi() {
        return producerApi;
    }

    /**
     * Matching is case-insensitive, so "scala" and "SCALA" both store "Scala". Any other value,
     * including null, stores "Java".
     */
    public void setProducerApi(String producerApi) {
        if ("Scala".equalsIgnoreCase(producerApi)) {
            this.producerApi = "Scala";
        } else {
            // 默认为Java API
            this.producerApi = "Java";
        }
    }

    @Override
    public List<String> getFilters() {
        return filters;
    }

    /**
     * Clears first, then copies, keeping the same list instance. Unlike addFilter, it keeps blank
     * and duplicate entries, and a null argument throws NullPointerException from addAll after the
     * list has already been emptied.
     */
    public void setFilters(List<String> filterList) {
        filters.clear();
        filters.addAll(filterList);
    }

    /**
     * Skips null, blank and already-present filters, so repeated calls leave a single copy.
     */
    @Override
    public void addFilter(String filter) {
        if (Strings.isNotBlank(filter) && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    @Override
    public void removeFilter(String filter) {
        // Removes only the first equal entry. A filter that is not present, or null, leaves the
        // list unchanged.
        filters.remove(filter);
    }

    /**
     * Returns the stored list itself, so changes to it change this configuration. For an unknown
     * group it returns a fresh empty list that is not stored, so adding to that list registers
     * nothing.
     */
    @Override
    public List<String> getServices(String group) {
        List<String> serviceList = null;
        if (groupServices.containsKey(group)) {
            serviceList = groupServices.get(group);
        }
        return serviceList != null ? serviceList : new ArrayList<String>(0);
    }

    @Override
    public boolean useSecurityAuth() {
        return useSecurityAuth;
    }

    public void setUseSecurityAuth(boolean useSecurityAuth) {
        this.useSecurityAuth = useSecurityAuth;
    }

    @Override
    public String userKeytabFile() {
        return userKeytabFile;
    }

    public void setUserKeytabFile(String userKeytabFile) {
        this.userKeytabFile = userKeytabFile;
    }

    @Override
    public String userPrincipal() {
        return userPrincipal;
    }

    @Override
    public String securityFileDir() {
        return securityFileDir;
    }

    /**
     * Blank input keeps the current value and skips the override. Otherwise the placeholder is
     * expanded and the log4x.securityFileDir JVM property, when present, still wins over the
     * argument.
     */
    public void setSecurityFileDir(String securityFileDir) {
        if (Strings.isNotBlank(securityFileDir)) {
            if (securityFileDir.contains(VAR_USER_HOME)) {
                this.securityFileDir = Strings.replace(securityFileDir, VAR_USER_HOME,
                        System.getProperty("user.home", ""));
            } else {
                this.securityFileDir = securityFileDir;
            }
            // 优先级为JVM参数最高
            this.securityFileDir = System.getProperty("log4x.securityFileDir", this.securityFileDir);
        }
    }

    @Override
    public String krbConfFile() {
        return krbConfFile;
    }

    @Override
    public String fetchMetaFieldImplClass() {
        return fetchMetaFieldImplClass;
    }

    @Override
    public Map<String, String> envVariablesName() {
        return envVariablesName;
    }

    public void setFetchMetaFieldImplClass(String fetchMetaFieldImplClass) {
        this.fetchMetaFieldImplClass = fetchMetaFieldImplClass;
    }

    public void setEnvVariablesName(Map<String, String> envVariablesName) {
        this.envVariablesName = envVariablesName;
    }

    public void setKrbConfFile(String krbConfFile) {
        this.krbConfFile = krbConfFile;
    }

    public void setUserPrincipal(String userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    /**
     * Replaces any list already held for the group. Blank groups and null lists are ignored, while
     * an empty list is stored as given.
     */
    @Override
    public void addServices(String group, List<String> serviceList) {
        if (Strings.isNotBlank(group) && serviceList != null) {
            groupServices.put(group, serviceList);
        }
    }

    /**
     * Appends only to a group that already has a list from addServices. A service for an
     * unregistered group is dropped, and a duplicate is not added twice.
     */
    @Override
    public void addService(String group, String service) {
        if (Strings.isNotBlank(group) && Strings.isNotBlank(service)) {
            List<String> serviceList = groupServices.get(group);
            if (serviceList != null && !serviceList.contains(service)) {
                serviceList.add(service);
            }
        }
    }

    @Override
    public void removeServices(String group) {
        // Blank group names are ignored; otherwise the whole group and its list are dropped.
        if (Strings.isNotBlank(group)) {
            groupServices.remove(group);
        }
    }

    /**
     * Removes the first equal service from the group's list. It does nothing for blank arguments
     * or unknown groups, and it leaves the group in place even when its list becomes empty.
     */
    @Override
    public void removeService(String group, String service) {
        if (Strings.isNotBlank(group) && Strings.isNotBlank(service)) {
            List<String> serviceList = groupServices.get(group);
            if (serviceList != null) {
                serviceList.remove(service);
            }
        }
    }

    @Override
    public String getDataDir() {
        return dataDir;
    }

    /**
     * Blank input keeps the current directory. Unlike setSecurityFileDir, no JVM property
     * overrides the result here.
     */
    public void setDataDir(String dataDir) {
        if (Strings.isNotBlank(dataDir)) {
            if (dataDir.contains(VAR_USER_HOME)) {
                this.dataDir = Strings.replace(dataDir, VAR_USER_HOME, System.getProperty("user.home", ""));
            } else {
                this.dataDir = dataDir;
            }
        }
    }

    @Override
    public boolean isBufferedIO() {
        return bufferedIO;
    }

    public void setBufferedIO(boolean bufferedIO) {
        this.bufferedIO = bufferedIO;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Only the presence of both "%d{" and "}" is tested, not their order. The default
     * "%d{yyyy-MM-dd}" finds them at indexes 0 and 13 and returns true, while a null, blank or
     * date-free pattern returns false.
     */
    @Override
    public boolean isRollingPolicy() {
        if (Strings.isNotBlank(fileNamePattern)) {
            String beginStr = "%d{";
            String endStr = "}";
            int dateBegin = fileNamePattern.indexOf(beginStr);
            int dateEnd = fileNamePattern.indexOf(endStr);
            return dateBegin != -1 && dateEnd != -1;
        }

        return false;
    }

    @Override
    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }

    @Override
    public String getFileNamePattern() {
        return fileNamePattern;
    }

    public void setFileNamePattern(String fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }

    @Override
    public String getMsgTopic() {
        return msgTopic;
    }

    @Override
    public void setMsgTopic(String msgTopic) {
        this.msgTopic = msgTopic;
    }

    @Override
    public String getTraceTopic() {
        return traceTopic;
    }

    @Override
    public void setTraceTopic(String traceTopic) {
        this.traceTopic = traceTopic;
    }

    @Override
    public String getLogTopic() {
        return logTopic;
    }

    @Override
    public void setLogTopic(String logTopic) {
        this.logTopic = logTopic;
    }

    @Override
    public String getMetricTopic() {
        return metricTopic;
    }

    @Override
    public void setMetricTopic(String metricTopic) {
        this.metricTopic = metricTopic;
    }

    @Override
    public Map<String, Properties> getMessageBrokerMap() {
        return messageBrokerMap;
    }

    @Override
    public List<CustomMessage> getCustomMessageConf() {
        return customMessageConf;
    }

    @Override
    public boolean isTimeSyncEnabled() {
        return timeSyncEnabled;
    }

    public void setTimeSyncEnabled(boolean timeSyncEnabled) {
        this.timeSyncEnabled = timeSyncEnabled;
    }

    @Override
    public String getNtpServer() {
        return ntpServer;
    }

    public void setNtpServer(String ntpServer) {
        this.ntpServer = ntpServer;
    }

    @Override
    public String getDefaultBufferFullPolicy() {
        return defaultBufferFullPolicy;
    }

    @Override
    public void setDefaultBufferFullPolicy(String defaultBufferFullPolicy) {
        this.defaultBufferFullPolicy = defaultBufferFullPolicy;
    }

    /**
     * With the defaults, an unset trace policy yields "discard". After
     * setDefaultBufferFullPolicy("block"), every unset per-type policy follows the new default.
     */
    @Override
    public String getBufferFullPolicyOfTrace() {
        return Strings.isBlank(bufferFullPolicyOfTrace) ? defaultBufferFullPolicy : bufferFullPolicyOfTrace;
    }

    @Override
    public void setBufferFullPolicyOfTrace(String bufferFullPolicyOfTrace) {
        this.bufferFullPolicyOfTrace = bufferFullPolicyOfTrace;
    }

    @Override
    public String getBufferFullPolicyOfLog() {
        return Strings.isBlank(bufferFullPolicyOfLog) ? defaultBufferFullPolicy : bufferFullPolicyOfLog;
    }

    @Override
    public void setBufferFullPolicyOfLog(String bufferFullPolicyOfLog) {
        this.bufferFullPolicyOfLog = bufferFullPolicyOfLog;
    }

    @Override
    public String getBufferFullPolicyOfMetric() {
        return Strings.isBlank(bufferFullPolicyOfMetric) ? defaultBufferFullPolicy : bufferFullPolicyOfMetric;
    }

    @Override
    public void setBufferFullPolicyOfMetric(String bufferFullPolicyOfMetric) {
        this.bufferFullPolicyOfMetric = bufferFullPolicyOfMetric;
    }

    @Override
    public boolean isPartitioningByKey() {
        return partitioningByKey;
    }

    public void setPartitioningByKey(boolean partitioningByKey) {
        this.partitioningByKey = partitioningByKey;
    }

    @Override
    public boolean isTraceMaskEnabled() {
        return traceMaskEnabled;
    }

    @Override
    public void setTraceMaskEnabled(boolean traceMaskEnabled) {
        this.traceMaskEnabled = traceMaskEnabled;
    }

    @Override
    public boolean isLogMaskEnabled() {
        return logMaskEnabled;
    }

    @Override
    public void setLogMaskEnabled(boolean logMaskEnabled) {
        this.logMaskEnabled = logMaskEnabled;
    }

    @Override
    public Map<String, Property<String, Pattern>> getTraceMaskPattern() {
        return traceMaskPattern;
    }

    public void setTraceMaskPattern(Map<String, Property<String, Pattern>> traceMaskPattern) {
        this.traceMaskPattern = traceMaskPattern;
    }

    @Override
    public Map<String, Property<String, Pattern>> getLogMaskPattern() {
        return logMaskPattern;
    }

    public void setLogMaskPattern(Map<String, Property<String, Pattern>> logMaskPattern) {
        this.logMaskPattern = logMaskPattern;
    }

    @Override
    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    @Override
    public boolean isThreadGatheringEnabled() {
        return threadGatheringEnabled;
    }

    public void setThreadGatheringEnabled(boolean threadGatheringEnabled) {
        this.threadGatheringEnabled = threadGatheringEnabled;
    }

    @Override
    public float getThreadDumpThreshold() {
        return threadDumpThreshold;
    }

    public void setThreadDumpThreshold(float threadDumpThreshold) {
        this.threadDumpThreshold = threadDumpThreshold;
    }

    /**
     * Accepts a decimal such as "0.75" or a percentage such as "75%", both stored as 0.75. Values
     * outside 0..1, for example "150%", and unparsable text keep the old threshold.
     */
    @Override
    public void setThreadDumpThreshold(String threadDumpThreshold) {
        if (isFloatNumber(threadDumpThreshold)) {
            try {
                float threshold = Float.parseFloat(threadDumpThreshold);
                if (threshold >= 0 && threshold <= 1) {
                    this.threadDumpThreshold = threshold;
                }
            } catch (NumberFormatException e) {
                // ignore this threshold
            }
        } else if (Strings.isNotBlank(threadDumpThreshold) && Strings.endsWith(threadDumpThreshold, "%")) {
            // Strings.substringBefore takes the text before the "%", so "80%" yields "80" and then
            // 80 / 100 = 0.8.
            String percent = Strings.substringBefore(threadDumpThreshold, "%");
            try {
                // "abc%" passes the endsWith test but fails here, and the NumberFormatException is
                // swallowed below.
                float threshold = Float.parseFloat(percent) / 100;
                if (threshold >= 0 && threshold <= 1) {
                    this.threadDumpThreshold = threshold;
                }
            } catch (NumberFormatException e) {
                // ignore this threshold
            }
        }
    }

    @Override
    public Map<String, String> getThreadGatheringCategory() {
        return threadGatheringCategory;
    }

    public void setThreadGatheringCategory(Map<String, String> threadGatheringCategory) {
        this.threadGatheringCategory = threadGatheringCategory;
    }

    @Override
    public boolean isDataSourceGatheringEnabled() {
        return dataSourceGatheringEnabled;
    }

    public void setDataSourceGatheringEnabled(boolean dataSourceGatheringEnabled) {
        this.dataSourceGatheringEnabled = dataSourceGatheringEnabled;
    }

    @Override
    public String getDataSourceGatheringType() {
        return dataSourceGatheringType;
    }

    public void setDataSourceGatheringType(String dataSourceGatheringType) {
        this.dataSourceGatheringType = dataSourceGatheringType;
    }

    @Override
    public boolean isSqlParamCollectEnabled() {
        return sqlParamCollectEnabled;
    }

    public void setSqlParamCollectEnabled(boolean sqlParamCollectEnabled) {
        this.sqlParamCollectEnabled = sqlParamCollectEnabled;
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Renders the state as YAML-like text. Top-level scalars come first, then sections for
     * message, kafka, file, filters and services. HashMap-backed sections list their entries in no
     * fixed order.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(512);
        String lsep = Strings.LINE_SEPARATOR;
        String colon = ":";
        String colonBlank = ": ";
        String dashBlank = "- ";
        String dBlank = "  ";
        // dBlank and indent are both two spaces. dBlank aligns the continuation lines of a list
        // item under the text that follows "- ".
        String indent = "  ";

        buf.append("traceEnabled").append(colonBlank).append(traceEnabled).append(lsep);
        buf.append("logEnabled").append(colonBlank).append(logEnabled).append(lsep);
        buf.append("metricEnabled").append(colonBlank).append(metricEnabled).append(lsep);
        buf.append("localBufferSize").append(colonBlank).append(localBufferSize).append(lsep);
        buf.append("messageBatchSize").append(colonBlank).append(messageBatchSize).append(lsep);
        buf.append("debugLevel").append(colonBlank).append(debugLevel.name()).append(lsep);
        buf.append("selfMonitorEnabled").append(colonBlank).append(selfMonitorEnabled).append(lsep);
        buf.append("ipConfigPrefix").append(colonBlank).append(ipConfigPrefix).append(lsep);
        buf.append("sysCode").append(colonBlank).append(sysCode).append(lsep);
        buf.append("channel").append(colonBlank).append(channel).append(lsep);
        buf.append("timeSyncEnabled").append(colonBlank).append(timeSyncEnabled).append(lsep);
        buf.append("ntpServer").append(colonBlank).append(ntpServer).append(lsep);
        buf.append("sqlParamCollectEnabled").append(colonBlank).append(sqlParamCollectEnabled).append(lsep);
        buf.append("producerType").append(colonBlank).append(producerType).append(lsep);
        buf.append("producerApi").append(colonBlank).append(producerApi).append(lsep);

        buf.append("message").append(colon).append(lsep);

        // The default section reads the buffer policy through its getter, matching the fallback
        // value that callers see.
        buf.append(indent).append("default").append(colon).append(lsep);
        buf.append(indent).append(indent).append("topic").append(colonBlank).append(msgTopic).append(lsep);
        buf.append(indent).append(indent).append("bufferFullPolicy").append(colonBlank)
                .append(getDefaultBufferFullPolicy()).append(lsep);
        buf.append(indent).append(indent).append("fetchMetaFieldImplClass").append(colonBlank)
                .append(fetchMetaFieldImplClass()).append(lsep);
        buf.append(indent).append(indent).append("envVariablesName").append(colon).append(lsep);
        // These lookups read the current map, so after setEnvVariablesName with a map lacking
        // either key, that line prints "null".
        buf.append(indent).append(indent).append(indent).append("center").append(colonBlank)
                .append(envVariablesName.get("center")).append(lsep);
        buf.append(indent).append(indent).append(indent).append("cluster").append(colonBlank)
                .append(envVariablesName.get("cluster")).append(lsep);

        buf.append(indent).append("trace").append(colon).append(lsep);
        buf.append(indent).append(indent).append("topic").append(colonBlank).append(traceTopic).append(lsep);
        buf.append(indent).append(indent).append("probeType").append(colonBlank).append(probeType).append(lsep);
        buf.append(indent).append(indent).append("sampleRatio").append(colonBlank).append(sampleRatio).append(lsep);
        buf.append(indent).append(indent).append("isEntrance").append(colonBlank).append(isEntrance).append(lsep);
        // Prints the effective policy after fallback, not the raw field, so an unset trace policy
        // shows the default.
        buf.append(indent).append(indent).append("bufferFullPolicy").append(colonBlank)
                .append(getBufferFullPolicyOfTrace()).append(lsep);
        buf.append(indent).append(indent).append("maskEnabled").append(colonBlank).append(isTraceMaskEnabled())
                .append(lsep);
        // The mask block appears only when patterns exist. Each entry prints its name, its type,
        // and the Pattern's source text quoted through Strings.quote.
        if (traceMaskPattern != null && traceMaskPattern.size() > 0) {
            buf.append(indent).append(indent).append("mask").append(colon).append(lsep);
            for (Map.Entry<String, Property<String, Pattern>> entry : traceMaskPattern.entrySet()) {
                buf.append(indent).append(indent).append(indent).append(dashBlank).append("name").append(colonBlank)
                        .append(entry.getKey()).append(lsep);
                buf.append(indent).append(indent).append(indent).append(dBlank).append("type").append(colonBlank)
                        .append(entry.getValue().getName()).append(lsep);
                buf.append(indent).append(indent).append(indent).append(dBlank).append("pattern").append(colonBlank)
                        .append(Strings.quote(entry.getValue().getValue().pattern())).append(lsep);
            }
        }
        buf.append(indent).append("log").append(colon).append(lsep);
        buf.append(indent).append(indent).append("topic").append(colonBlank).append(logTopic).append(lsep);
        buf.append(indent).append(indent).append("bufferFullPolicy").append(colonBlank)
                .append(getBufferFullPolicyOfLog()).append(lsep);
        buf.append(indent).append(indent).append("maskEnabled").append(colonBlank).append(isLogMaskEnabled())
                .append(lsep);
        if (logMaskPattern != null && logMaskPattern.size() > 0) {
            buf.append(indent).append(indent).append("mask").append(colon).append(lsep);
            for (Map.Entry<String, Property<String, Pattern>> entry : logMaskPattern.entrySet()) {
                buf.append(indent).append(indent).append(indent).append(dashBlank).append("name").append(colonBlank)
                        .append(entry.getKey()).append(lsep);
                buf.append(indent).append(indent).append(indent).append(dBlank).append("type").append(colonBlank)
                        .append(entry.getValue().getName()).append(lsep);
                buf.append(indent).append(indent).append(indent).append(dBlank).append("pattern").append(colonBlank)
                        .append(Strings.quote(entry.getValue().getValue().pattern())).append(lsep);
            }
        }
        buf.append(indent).append("metric").append(colon).append(lsep);
        buf.append(indent).append(indent).append("topic").append(colonBlank).append(metricTopic).append(lsep);
        buf.append(indent).append(indent).append("bufferFullPolicy").append(colonBlank)
                .append(getBufferFullPolicyOfMetric()).append(lsep);
        buf.append(indent).append(indent).append("timeInterval").append(colonBlank).append(getTimeInterval())
                .append(lsep);
        buf.append(indent).append(indent).append("thread").append(colonBlank).append(lsep);
        buf.append(indent).append(indent).append(indent).append("enabled").append(colonBlank)
                .append(threadGatheringEnabled).append(lsep);
        buf.append(indent).append(indent).append(indent).append("dumpThreshold").append(colonBlank)
                .append(threadDumpThreshold).append(lsep);
        if (threadGatheringCategory != null && threadGatheringCategory.size() > 0) {
            buf.append(indent).append(indent).append(indent).append("category").append(colonBlank).append(lsep);
            for (Map.Entry<String, String> entry : threadGatheringCategory.entrySet()) {
                buf.append(indent).append(indent).append(indent).append(indent).append(dashBlank).append("name")
                        .append(colonBlank).append(entry.getKey()).append(lsep);
                buf.append(indent).append(indent).append(indent).append(indent).append(dBlank).append("pattern")
                        .append(colonBlank).append(Strings.quote(entry.getValue())).append(lsep);
            }
        }
        buf.append(indent).append(indent).append("dataSource").append(colonBlank).append(lsep);
        buf.append(indent).append(indent).append(indent).append("enabled").append(colonBlank)
                .append(dataSourceGatheringEnabled).append(lsep);
        buf.append(indent).append(indent).append(indent).append("type").append(colonBlank)
                .append(dataSourceGatheringType).append(lsep);
        // The custom section is omitted entirely when there are no custom messages. Each entry
        // repeats the same name, topic, policy and mask layout one level deeper.
        if (!customMessageConf.isEmpty()) {
            buf.append(indent).append("custom").append(colon).append(lsep);
            for (CustomMessage cm : customMessageConf) {
                buf.append(indent).append(indent).append(dashBlank).append("name").append(colonBlank)
                        .append(cm.getName()).append(lsep);
                buf.append(indent).append(indent).append(indent).append("topic").append(colonBlank)
                        .append(cm.getTopic()).append(lsep);
                buf.append(indent).append(indent).append(indent).append("bufferFullPolicy").append(colonBlank)
                        .append(cm.getBufferFullPolicy()).append(lsep);
                buf.append(indent).append(indent).append(indent).append("maskEnabled").append(colonBlank)
                        .append(cm.isMaskEnabled()).append(lsep);
                if (cm.getMaskPattern() != null && cm.getMaskPattern().size() > 0) {
                    buf.append(indent).append(indent).append(indent).append("mask").append(colon).append(lsep);
                    for (Map.Entry<String, Property<String, Pattern>> entry : cm.getMaskPattern().entrySet()) {
                        buf.append(indent).append(indent).append(indent).append(indent).append(dashBlank).append("name")
                                .append(colonBlank).append(entry.getKey()).append(lsep);
                        buf.append(indent).append(indent).append(indent).append(indent).append(dBlank).append("type")
                                .append(colonBlank).append(entry.getValue().getName()).append(lsep);
                        buf.append(indent).append(indent).append(indent).append(indent).append(dBlank).append("pattern")
                                .append(colonBlank).append(Strings.quote(entry.getValue().getValue().pattern()))
                                .append(lsep);
                    }
                }
            }
        }

        // The heading is written even when the map is empty.
        buf.append("kafka").append(colon).append(lsep);
        for (Map.Entry<String, Properties> kafkaEntry : messageBrokerMap.entrySet()) {
            String messageType = kafkaEntry.getKey();
            Properties props = kafkaEntry.getValue();
            buf.append(indent).append(messageType).append(colon).append(lsep);
            // Properties.propertyNames also returns keys from a Properties default table, so
            // inherited broker settings are printed too.
            Enumeration<?> propsNames = props.propertyNames();
            while (propsNames.hasMoreElements()) {
                String propsName = String.valueOf(propsNames.nextElement());
                buf.append(indent).append(indent).append(propsName).append(colonBlank)
                        .append(props.getProperty(propsName)).append(lsep);
            }
        }

        buf.append("file").append(colon).append(lsep);
        // Paths and file patterns use Strings.dquote, while filters and mask patterns use
        // Strings.quote.
        buf.append(indent).append("dataDir").append(colonBlank).append(Strings.dquote(dataDir)).append(lsep);
        buf.append(indent).append("bufferedIO").append(colonBlank).append(bufferedIO).append(lsep);
        buf.append(indent).append("bufferSize").append(colonBlank).append(bufferSize).append(lsep);
        buf.append(indent).append("maxHistory").append(colonBlank).append(maxHistory).append(lsep);
        buf.append(indent).append("fileNamePattern").append(colonBlank).append(Strings.dquote(fileNamePattern))
                .append(lsep);

        // The filters heading appears only when at least one filter exists.
        if (filters != null && filters.size() > 0) {
            buf.append("filters").append(colon).append(lsep);
            for (String filter : filters) {
                buf.append(indent).append(dashBlank).append(Strings.quote(filter)).append(lsep);
            }
        }

        if (groupServices != null && groupServices.size() > 0) {
            buf.append("services").append(colon).append(lsep);
            Set<Map.Entry<String, List<String>>> entries = groupServices.entrySet();
            for (Map.Entry<String, List<String>> me : entries) {
                String group = me.getKey();
                List<String> values = me.getValue();
                // Groups whose service list is empty print nothing, not even their group line, but
                // the "services" heading is still written.
                if (!values.isEmpty()) {
                    buf.append(indent).append(dashBlank).append("group").append(colonBlank).append(group).append(lsep);
                    buf.append(indent).append(indent).append("values").append(colon).append(lsep);
                    for (String service : values) {
                        buf.append(indent).append(indent).append(indent).append(dashBlank)
                                .append(Strings.dquote(service)).append(lsep);
                    }
                }
            }
        }

        return buf.toString();
    }

    /**
     * Returns null for blank text and for names that are not Level constants, which lets
     * setDebugLevel leave everything untouched.
     */
    private static Level readLevel(String levelName) {
        if (Strings.isNotBlank(levelName)) {
            try {
                // Uppercasing with Locale.ENGLISH turns "debug" into "DEBUG" regardless of the
                // platform's default locale, which could otherwise change letters such as i.
                return Level.valueOf(levelName.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException ex) {
                // Ignore, caller handles it
            }
        }
        return null;
    }

    /**
     * Anything Float.parseFloat accepts counts as a number, including "1e-1", "0.5f", "NaN" and
     * text with surrounding whitespace. Callers rely on their own range checks to reject NaN and
     * infinities.
     */
    private static boolean isFloatNumber(String value) {
        boolean isFloat = false;
        if (Strings.isNotBlank(value)) {
            try {
                Float.parseFloat(value);
                isFloat = true;
            } catch (NumberFormatException ex) {
                // ignored
            }
        }
        return isFloat;
    }

}
