/*
 * Declares the configuration contract: read access to switches, buffering, topics, files, masking,
 * metric gathering, filters and security, plus setters for only part of these. Because it extends
 * Serializable, an implementation's state, including the Properties maps and compiled Pattern
 * values it returns, must itself be serializable for an instance to be written out.
 */
package com.ai.aif.log4x.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public interface Configuration extends Serializable {

    boolean isTraceEnabled();

    boolean isLogEnabled();

    boolean isMetricEnabled();

    boolean isCustomTraceEnabled();

    boolean isDebugEnabled();

    String getDebugLevel();

    boolean isSelfMonitorEnabled();

    int getMonitorLogIntervalMs();

    int getLocalBufferSize();

    /**
     * Returned as a float while setSampleRatio takes a String, so an implementation has to convert
     * the text itself.
     */
    float getSampleRatio();

    boolean isEntrance();

    String getProbeType();

    String getProducerType();

    String getProducerApi();

    String getMsgTopic();

    String getTraceTopic();

    String getLogTopic();

    String getMetricTopic();

    int getMessageBatchSize();

    Map<String, Properties> getMessageBrokerMap();

    List<CustomMessage> getCustomMessageConf();

    String getDataDir();

    boolean isBufferedIO();

    int getBufferSize();

    boolean isRollingPolicy();

    int getMaxHistory();

    String getFileNamePattern();

    boolean isTimeSyncEnabled();

    String getNtpServer();

    String getSysCode();

    String getChannel();

    int getParamMaxLength();

    /**
     * A default policy plus three per-kind policies, each with its own String setter further down.
     */
    String getDefaultBufferFullPolicy();

    String getBufferFullPolicyOfTrace();

    String getBufferFullPolicyOfLog();

    String getBufferFullPolicyOfMetric();

    boolean isPartitioningByKey();

    boolean isTraceMaskEnabled();

    boolean isLogMaskEnabled();

    /**
     * Trace and log masking rules are kept apart, each with its own enable switch.
     */
    Map<String, Property<String, Pattern>> getTraceMaskPattern();

    Map<String, Property<String, Pattern>> getLogMaskPattern();

    int getTimeInterval();

    boolean isThreadGatheringEnabled();

    /**
     * Float getter paired with setThreadDumpThreshold, which takes the value as a String.
     */
    float getThreadDumpThreshold();

    boolean isDataSourceGatheringEnabled();

    String getDataSourceGatheringType();

    boolean isSqlParamCollectEnabled();

    Map<String, String> getThreadGatheringCategory();

    List<String> getFilters();

    /**
     * Services are kept per group, matching addServices, addService, removeServices and
     * removeService.
     */
    List<String> getServices(String group);

    /**
     * These security getters drop the get/is prefix used elsewhere, so JavaBeans introspection
     * does not treat them as properties.
     */
    boolean useSecurityAuth();

    String userKeytabFile();

    String userPrincipal();

    String securityFileDir();

    String krbConfFile();

    /**
     * 获取自定义的统一业务特征字段实现类包名
     * @return 自定义的统一业务特征字段实现类包名
     */
    String fetchMetaFieldImplClass();

    Map<String, String> envVariablesName();


    /**
     * Only some settings have setters; buffer sizes, file, NTP and security values can be read but
     * not changed through this interface.
     */
    void setTraceEnabled(boolean traceEnabled);

    void setLogEnabled(boolean logEnabled);

    void setMetricEnabled(boolean metricEnabled);

    void setCustomTraceEnabled(boolean customTraceEnabled);

    void setMessageBatchSize(int batchSize);

    void setDebugLevel(String debugLevel);

    void setSampleRatio(String value);

    void setEntrance(boolean isEntrance);

    void setProducerType(String value);

    void setMsgTopic(String value);

    void setTraceTopic(String value);

    void setLogTopic(String value);

    void setMetricTopic(String value);

    void setDefaultBufferFullPolicy(String value);

    void setBufferFullPolicyOfTrace(String value);

    void setBufferFullPolicyOfLog(String value);

    void setBufferFullPolicyOfMetric(String value);

    void setTraceMaskEnabled(boolean value);

    void setLogMaskEnabled(boolean value);

    void setDebugEnabled(boolean debugEnabled);

    void setThreadDumpThreshold(String thresholdStr);

    /**
     * Filters and services are the only list-valued settings with add and remove methods;
     * getCustomMessageConf has none.
     */
    void addFilter(String filter);

    void removeFilter(String filter);

    void addServices(String group, List<String> services);

    void addService(String group, String service);

    void removeServices(String group);

    void removeService(String group, String service);
}
