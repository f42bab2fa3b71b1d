/*
 * Names configuration keys as string constants, grouped under section headings. Several values
 * repeat across sections, for example "enabled", "type", "pattern" and "name", so a key string is
 * unique only within the section it belongs to, not across the whole class.
 */
package com.ai.aif.log4x.config;

public class ConfigKey {

    /**
     * 全局配置项
     */
    public static final String TRACE_ENABLED = "traceEnabled";
    public static final String LOG_ENABLED = "logEnabled";
    public static final String METRIC_ENABLED = "metricEnabled";
    public static final String CUSTOM_TRACE_ENABLED = "customTraceEnabled";
    public static final String LOCAL_BUFFER_SIZE = "localBufferSize";
    public static final String MESSAGE_BATCH_SIZE = "messageBatchSize";

    public static final String FILTERS = "filters";
    /**
     * SERVICES_GROUP and SERVICES_VALUES are the nested names for this section; the group matches
     * the argument of Configuration.getServices.
     */
    public static final String SERVICES = "services";
    public static final String SERVICES_GROUP = "group";
    public static final String SERVICES_VALUES = "values";

    public static final String DEBUG_LEVEL = "debugLevel";
    public static final String SELF_MONITOR_ENABLED = "selfMonitorEnabled";

    public static final String IP_CONFIG_PREFIX = "ipConfigPrefix";

    /**
     * Plugin配置项
     */
    public static final String SYS_CODE = "sysCode";
    public static final String CHANNEL = "channel";
    /**
     * The constant's name differs from its value; the value paramMaxLength matches
     * Configuration.getParamMaxLength.
     */
    public static final String MAP_PARAM_LENGTH = "paramMaxLength";

    /**
     * Message配置项
     */
    public static final String MESSAGE = "message";
    /**
     * The value is just "topic", while Configuration has separate message, trace, log and metric
     * topic getters, so the key alone does not say which topic is meant.
     */
    public static final String MESSAGE_TOPIC = "topic";

    /**
     * Trace配置项
     */
    public static final String TRACE = "trace";
    public static final String TRACE_PROBE_TYPE = "probeType";
    public static final String TRACE_SAMPLE_RATIO = "sampleRatio";
    public static final String TRACE_IS_ENTRANCE = "isEntrance";

    /**
     * Log配置项
     */
    public static final String LOG = "log";

    /**
     * Metric配置项
     */
    public static final String METRIC = "metric";

    /**
     * PrintAppender配置项
     */
    public static final String JSONLOG = "jsonlog";
    public static final String SYSLOG = "syslog";

    /**
     * One key name, while Configuration exposes a default policy plus one each for trace, log and
     * metric.
     */
    public static final String BUFFER_FULL_POLICY = "bufferFullPolicy";
    public static final String PARTITIONING_BY_KEY = "partitioningByKey";
    public static final String MASK = "mask";

    /**
     * MASK_TYPE has the same value as METRIC_DATASOURCE_TYPE, and MASK_PATTERN the same as
     * METRIC_THREAD_PATTERN.
     */
    public static final String MASK_ENABLED = "maskEnabled";
    public static final String MASK_TYPE = "type";
    public static final String MASK_PATTERN = "pattern";

    public static final String METRIC_TIME_INTERVAL = "timeInterval";
    public static final String METRIC_THREAD = "thread";
    /**
     * Same value as METRIC_DATASOURCE_ENABLED; the two can only be told apart by the section they
     * sit in.
     */
    public static final String METRIC_THREAD_ENABLED = "enabled";
    public static final String METRIC_THREAD_DUMP_THRESHOLD = "dumpThreshold";
    public static final String METRIC_THREAD_CATEGORY = "category";
    /**
     * Same value as NAME further down.
     */
    public static final String METRIC_THREAD_NAME = "name";
    public static final String METRIC_THREAD_PATTERN = "pattern";
    public static final String METRIC_DATASOURCE = "dataSource";
    public static final String METRIC_DATASOURCE_ENABLED = "enabled";
    public static final String METRIC_DATASOURCE_TYPE = "type";

    public static final String PRODUCER_TYPE = "producerType";
    public static final String PRODUCER_API = "producerApi";

    public static final String JAVA_API = "Java";
    public static final String SCALA_API = "Scala";

    public static final String KAFKA = "kafka";
    public static final String CONSOLE = "console";

    public static final String DEFAULT_KEY = "default";
    public static final String CUSTOM_KEY = "custom";

    public static final String NAME = "name";

    public static final String FILE = "file";
    public static final String FILE_DATA_DIR = "dataDir";
    public static final String FILE_BUFFERED_IO = "bufferedIO";
    public static final String FILE_BUFFER_SIZE = "bufferSize";
    public static final String FILE_NAME_PATTERN = "fileNamePattern";
    public static final String FILE_MAX_HISTORY = "maxHistory";

    /**
     * Pairs with Configuration.isTimeSyncEnabled and getNtpServer.
     */
    public static final String TIME_SYNC_ENABLED = "timeSyncEnabled";
    public static final String NTP_SERVER = "ntpServer";

    public static final String SQL_PARAM_COLLECT_ENABLED = "sqlParamCollectEnabled";
    /**
     * This key and the four after it pair with Configuration.useSecurityAuth, userKeytabFile,
     * userPrincipal, krbConfFile and securityFileDir.
     */
    public static final String USE_SECURITY_AUTH = "useSecurityAuth";

    public static final String USER_KEYTAB_FILE = "userKeytabFile";
    public static final String USER_PRINCIPAL = "userPrincipal";
    public static final String KRB_CONF_FILE = "krbConfFile";
    public static final String SECURITY_FILE_DIR = "securityFileDir";

    /**
     * 自定义流程提取元字段
     */
    public static final String FETCH_META_FIELD_IMPL_CLASS = "fetchMetaFieldImplClass";

    /**
     * Configuration.envVariablesName returns a String-to-String map; ENV_VARIABLES_NAME_CENTER and
     * ENV_VARIABLES_NAME_CLUSTER are the two entry names given here.
     */
    public static final String ENV_VARIABLES_NAME = "envVariablesName";
    public static final String ENV_VARIABLES_NAME_CENTER = "center";
    public static final String ENV_VARIABLES_NAME_CLUSTER = "cluster";

}
