/*
 * Turns a configuration document, once a subclass has parsed it into maps, lists and scalars, into
 * a DefaultConfiguration. createConfiguration parses the source and hands the root map to read.
 * read walks fixed sections: top-level switches, message (default, trace, log, metric, custom),
 * kafka, file, filters and services. An absent key, or a node of the wrong shape, keeps the value
 * of a fresh DefaultConfiguration, or null for a few keys. A null source or a failed parse yields
 * a plain DefaultConfiguration. Either way the security check runs and the result is stored in the
 * inherited config field before it is returned.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Loader;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 配置文件解析器的公共部分：配置文件解析为树(Map与List)后，由同一个读取器填充 {@link DefaultConfiguration}。<br>
 * 配置文件的结构与 {@link DefaultConfiguration#toString()} 的输出一致。
 */
public abstract class TreeConfigurationFactory extends ConfigurationFactory {

    /**
     * @return the parsed tree: maps, lists and scalars.
     */
    protected abstract Object parse(InputStream is) throws IOException;

    @Override
    protected boolean isActive() {
        // The factory is active only when Loader finds its file name as a class-path resource.
        return Loader.getResource(getConfigFile(), null) != null;
    }

    @Override
    protected Configuration createConfiguration() {
        // The source may be null when the resource cannot be opened; the method below then falls
        // back to defaults.
        return createConfiguration(getInputFromResource(getConfigFile(), null));
    }

    @Override
    protected Configuration createConfiguration(ConfigurationSource source) {
        DefaultConfiguration conf = null;
        if (source != null) {
            try {
                Logger.info("Reading configuration from [{}]", source.getLocation());
                // A root that is not a map, such as a top-level list or an empty document, is read
                // as an empty map, so every setting keeps its default.
                conf = read(map(parse(source.getInputStream())));
            } catch (Exception e) {
                Logger.error(e, "Cannot parse the configuration [{}], default instead.", source.getLocation());
            }
        }
        if (conf == null) {
            conf = new DefaultConfiguration();
        }
        // This runs on the default configuration as well as on one read from a file.
        conf.checkSecurityAuthConfig();
        config = conf;
        Logger.info(config);
        return config;
    }

    private static DefaultConfiguration read(Map<String, Object> root) {
        // Every lookup below passes the fresh object's own value as the fallback, so an absent key
        // keeps the built-in default.
        DefaultConfiguration conf = new DefaultConfiguration();

        conf.setTraceEnabled(bool(root, ConfigKey.TRACE_ENABLED, conf.isTraceEnabled()));
        conf.setLogEnabled(bool(root, ConfigKey.LOG_ENABLED, conf.isLogEnabled()));
        conf.setMetricEnabled(bool(root, ConfigKey.METRIC_ENABLED, conf.isMetricEnabled()));
        conf.setCustomTraceEnabled(bool(root, ConfigKey.CUSTOM_TRACE_ENABLED, conf.isCustomTraceEnabled()));
        conf.setLocalBufferSize(integer(root, ConfigKey.LOCAL_BUFFER_SIZE, conf.getLocalBufferSize()));
        conf.setMessageBatchSize(integer(root, ConfigKey.MESSAGE_BATCH_SIZE, conf.getMessageBatchSize()));
        // A few keys fall back to null rather than to the current value: this one, the security
        // file dir, the sample ratio, the per-route buffer-full policies, the thread dump
        // threshold and the data dir.
        conf.setDebugLevel(string(root, ConfigKey.DEBUG_LEVEL, null));
        conf.setSelfMonitorEnabled(bool(root, ConfigKey.SELF_MONITOR_ENABLED, conf.isSelfMonitorEnabled()));
        conf.setIpConfigPrefix(string(root, ConfigKey.IP_CONFIG_PREFIX, conf.getIpConfigPrefix()));
        conf.setSysCode(string(root, ConfigKey.SYS_CODE, conf.getSysCode()));
        conf.setChannel(string(root, ConfigKey.CHANNEL, conf.getChannel()));
        conf.setParamMaxLength(integer(root, ConfigKey.MAP_PARAM_LENGTH, conf.getParamMaxLength()));
        conf.setTimeSyncEnabled(bool(root, ConfigKey.TIME_SYNC_ENABLED, conf.isTimeSyncEnabled()));
        conf.setNtpServer(string(root, ConfigKey.NTP_SERVER, conf.getNtpServer()));
        conf.setSqlParamCollectEnabled(bool(root, ConfigKey.SQL_PARAM_COLLECT_ENABLED,
                conf.isSqlParamCollectEnabled()));
        conf.setProducerType(string(root, ConfigKey.PRODUCER_TYPE, conf.getProducerType()));
        conf.setProducerApi(string(root, ConfigKey.PRODUCER_API, conf.getProducerApi()));
        conf.setPartitioningByKey(bool(root, ConfigKey.PARTITIONING_BY_KEY, conf.isPartitioningByKey()));
        conf.setUseSecurityAuth(bool(root, ConfigKey.USE_SECURITY_AUTH, conf.useSecurityAuth()));
        conf.setUserKeytabFile(string(root, ConfigKey.USER_KEYTAB_FILE, conf.userKeytabFile()));
        conf.setUserPrincipal(string(root, ConfigKey.USER_PRINCIPAL, conf.userPrincipal()));
        conf.setKrbConfFile(string(root, ConfigKey.KRB_CONF_FILE, conf.krbConfFile()));
        conf.setSecurityFileDir(string(root, ConfigKey.SECURITY_FILE_DIR, null));

        // A missing message section becomes an empty map, so every nested lookup under it also
        // falls back.
        Map<String, Object> message = map(root.get(ConfigKey.MESSAGE));

        Map<String, Object> def = map(message.get(ConfigKey.DEFAULT_KEY));
        // The default topic must be read before the custom messages below, which use it as their
        // fallback topic.
        conf.setMsgTopic(string(def, ConfigKey.MESSAGE_TOPIC, conf.getMsgTopic()));
        conf.setDefaultBufferFullPolicy(string(def, ConfigKey.BUFFER_FULL_POLICY, conf.getDefaultBufferFullPolicy()));
        conf.setFetchMetaFieldImplClass(string(def, ConfigKey.FETCH_META_FIELD_IMPL_CLASS,
                conf.fetchMetaFieldImplClass()));
        Map<String, Object> envNames = map(def.get(ConfigKey.ENV_VARIABLES_NAME));
        // Only the center and cluster names are taken from this section; other keys in it are
        // ignored.
        for (String name : new String[]{ConfigKey.ENV_VARIABLES_NAME_CENTER, ConfigKey.ENV_VARIABLES_NAME_CLUSTER}) {
            conf.envVariablesName().put(name, string(envNames, name, conf.envVariablesName().get(name)));
        }

        Map<String, Object> trace = map(message.get(ConfigKey.TRACE));
        conf.setTraceTopic(string(trace, ConfigKey.MESSAGE_TOPIC, conf.getTraceTopic()));
        conf.setProbeType(string(trace, ConfigKey.TRACE_PROBE_TYPE, conf.getProbeType()));
        conf.setSampleRatio(string(trace, ConfigKey.TRACE_SAMPLE_RATIO, null));
        conf.setEntrance(bool(trace, ConfigKey.TRACE_IS_ENTRANCE, conf.isEntrance()));
        conf.setBufferFullPolicyOfTrace(string(trace, ConfigKey.BUFFER_FULL_POLICY, null));
        conf.setTraceMaskEnabled(bool(trace, ConfigKey.MASK_ENABLED, conf.isTraceMaskEnabled()));
        // Masks are added into the configuration's existing trace map, so a mask whose name is
        // already present replaces the earlier entry.
        readMasks(trace, conf.traceMaskPattern);

        Map<String, Object> log = map(message.get(ConfigKey.LOG));
        conf.setLogTopic(string(log, ConfigKey.MESSAGE_TOPIC, conf.getLogTopic()));
        conf.setBufferFullPolicyOfLog(string(log, ConfigKey.BUFFER_FULL_POLICY, null));
        conf.setLogMaskEnabled(bool(log, ConfigKey.MASK_ENABLED, conf.isLogMaskEnabled()));
        readMasks(log, conf.logMaskPattern);

        Map<String, Object> metric = map(message.get(ConfigKey.METRIC));
        conf.setMetricTopic(string(metric, ConfigKey.MESSAGE_TOPIC, conf.getMetricTopic()));
        conf.setBufferFullPolicyOfMetric(string(metric, ConfigKey.BUFFER_FULL_POLICY, null));
        conf.setTimeInterval(integer(metric, ConfigKey.METRIC_TIME_INTERVAL, conf.getTimeInterval()));
        Map<String, Object> thread = map(metric.get(ConfigKey.METRIC_THREAD));
        conf.setThreadGatheringEnabled(bool(thread, ConfigKey.METRIC_THREAD_ENABLED, conf.isThreadGatheringEnabled()));
        conf.setThreadDumpThreshold(string(thread, ConfigKey.METRIC_THREAD_DUMP_THRESHOLD, null));
        // A category is kept only when both its name and its pattern are non-blank. A repeated
        // name keeps the later pattern.
        for (Object item : list(thread.get(ConfigKey.METRIC_THREAD_CATEGORY))) {
            Map<String, Object> category = map(item);
            String name = string(category, ConfigKey.METRIC_THREAD_NAME, null);
            String pattern = string(category, ConfigKey.METRIC_THREAD_PATTERN, null);
            if (Strings.isNotBlank(name) && Strings.isNotBlank(pattern)) {
                conf.threadGatheringCategory.put(name, pattern);
            }
        }
        Map<String, Object> dataSource = map(metric.get(ConfigKey.METRIC_DATASOURCE));
        conf.setDataSourceGatheringEnabled(bool(dataSource, ConfigKey.METRIC_DATASOURCE_ENABLED,
                conf.isDataSourceGatheringEnabled()));
        conf.setDataSourceGatheringType(string(dataSource, ConfigKey.METRIC_DATASOURCE_TYPE,
                conf.getDataSourceGatheringType()));

        // Each custom entry is read in full and then dropped if its name is blank. Its buffer-full
        // policy and mask switch fall back to CustomMessage's own defaults.
        for (Object item : list(message.get(ConfigKey.CUSTOM_KEY))) {
            Map<String, Object> custom = map(item);
            CustomMessage cm = new CustomMessage();
            cm.setName(string(custom, ConfigKey.NAME, null));
            cm.setTopic(string(custom, ConfigKey.MESSAGE_TOPIC, conf.getMsgTopic()));
            cm.setBufferFullPolicy(string(custom, ConfigKey.BUFFER_FULL_POLICY, cm.getBufferFullPolicy()));
            cm.setMaskEnabled(bool(custom, ConfigKey.MASK_ENABLED, cm.isMaskEnabled()));
            readMasks(custom, cm.getMaskPattern());
            if (Strings.isNotBlank(cm.getName())) {
                conf.customMessageConf.add(cm);
            }
        }

        // Each child of the kafka section becomes one Properties object under the child's key,
        // with every value stringified: a YAML number 3 becomes "3" and a null becomes "null". A
        // child that is not a map gives empty Properties.
        for (Map.Entry<String, Object> entry : map(root.get(ConfigKey.KAFKA)).entrySet()) {
            Properties props = new Properties();
            for (Map.Entry<String, Object> prop : map(entry.getValue()).entrySet()) {
                props.setProperty(prop.getKey(), String.valueOf(prop.getValue()));
            }
            conf.messageBrokerMap.put(entry.getKey(), props);
        }

        Map<String, Object> file = map(root.get(ConfigKey.FILE));
        conf.setDataDir(string(file, ConfigKey.FILE_DATA_DIR, null));
        conf.setBufferedIO(bool(file, ConfigKey.FILE_BUFFERED_IO, conf.isBufferedIO()));
        conf.setBufferSize(integer(file, ConfigKey.FILE_BUFFER_SIZE, conf.getBufferSize()));
        conf.setMaxHistory(integer(file, ConfigKey.FILE_MAX_HISTORY, conf.getMaxHistory()));
        conf.setFileNamePattern(string(file, ConfigKey.FILE_NAME_PATTERN, conf.getFileNamePattern()));

        // Each list item is stringified. A filters node that is not a list adds nothing.
        for (Object filter : list(root.get(ConfigKey.FILTERS))) {
            conf.addFilter(String.valueOf(filter));
        }

        for (Object item : list(root.get(ConfigKey.SERVICES))) {
            Map<String, Object> group = map(item);
            List<String> services = new ArrayList<String>();
            for (Object service : list(group.get(ConfigKey.SERVICES_VALUES))) {
                services.add(String.valueOf(service));
            }
            // The group name is passed as null when the entry has none.
            conf.addServices(string(group, ConfigKey.SERVICES_GROUP, null), services);
        }
        return conf;
    }

    /**
     * Compiles each mask that has a non-blank name and pattern. The mask type is the empty string
     * when absent. An invalid regex is logged and skipped, and the remaining masks are still read.
     */
    private static void readMasks(Map<String, Object> section, Map<String, Property<String, Pattern>> masks) {
        for (Object item : list(section.get(ConfigKey.MASK))) {
            Map<String, Object> mask = map(item);
            String name = string(mask, ConfigKey.NAME, null);
            String pattern = string(mask, ConfigKey.MASK_PATTERN, null);
            if (Strings.isNotBlank(name) && Strings.isNotBlank(pattern)) {
                try {
                    masks.put(name, new Property<String, Pattern>(string(mask, ConfigKey.MASK_TYPE, ""),
                            Pattern.compile(pattern)));
                } catch (PatternSyntaxException e) {
                    Logger.warn("Ignore the mask [{}], its pattern is invalid: {}", name, e.getMessage());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object node) {
        // A node that is not a map becomes an immutable empty map, which lets callers chain
        // lookups without null checks. Keys are assumed to be strings.
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static List<?> list(Object node) {
        return node instanceof List ? (List<?>) node : Collections.emptyList();
    }

    private static String string(Map<String, Object> node, String key, String defaultValue) {
        Object value = node.get(key);
        // Any present scalar is turned into text, so YAML true gives "true" and 512 gives "512".
        return value != null ? String.valueOf(value) : defaultValue;
    }

    private static boolean bool(Map<String, Object> node, String key, boolean defaultValue) {
        String value = string(node, key, null);
        // Boolean.parseBoolean gives true only for "true" in any case. Any other present value,
        // such as "yes" or "1", becomes false instead of the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    private static int integer(Map<String, Object> node, String key, int defaultValue) {
        String value = string(node, key, null);
        // Only text that Strings.isNumeric accepts is parsed; anything else keeps the default.
        return Strings.isNumeric(value) ? Integer.parseInt(value) : defaultValue;
    }
}
