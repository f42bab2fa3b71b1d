/*
 * Samples connection counts from the commons-dbcp pools behind the appframe DataSourceFactory and
 * wraps them for JSON output. getDataSourcePool returns a container instance whose poolMap holds
 * one entry per datasource name. Each entry comes from getSingleDataSourceInfo, which reads the
 * private connection pool of a BasicDataSource by reflection. Because field auto-detection is off,
 * only the annotated getters and the public getters are serialized, and poolMap is excluded.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Loader;
import com.ai.appframe2.complex.datasource.DataSourceFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Data source monitor.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class DataSourcePool {

    protected String dsName;
    /**
     * Sum of active and idle connections at sampling time. It is serialized as "maxActive", not as
     * the pool's configured maximum.
     */
    protected int numPhysical;
    protected int numActive;
    protected int numIdle;
    /**
     * Filled only on the container built by getDataSourcePool, keyed by datasource name.
     * Per-datasource entries leave it empty.
     */
    protected Map<String, DataSourcePool> poolMap = new HashMap<String, DataSourcePool>();


    /**
     * Instances come only from the two static factory methods below.
     */
    private DataSourcePool() {

    }

    public static DataSourcePool getDataSourcePool() {

        DataSourcePool dataSourcePool = new DataSourcePool();

        // Gathering runs only when the configured type is "appframe" in any letter case and the
        // factory class can be loaded. Otherwise a warning is logged and an empty container is
        // returned.
        if (Log4xManager.config().getDataSourceGatheringType().equalsIgnoreCase("appframe")
            && Loader.isClassAvailable("com.ai.appframe2.complex.datasource.DataSourceFactory")) {
            try {
                Map dsUrlMap = DataSourceFactory.getDataSource().getURLMap();
                for (Object o : dsUrlMap.keySet()) {
                    String dsName = (String) o;
                    // The cast assumes each pool is a BasicDataSource. A ClassCastException or
                    // reflection error here ends the loop in the catch below, and entries added
                    // before it stay in the map.
                    BasicDataSource dataSource = (BasicDataSource) DataSourceFactory.getDataSource().getDataSource(dsName);
                    DataSourcePool dsp = getSingleDataSourceInfo(dsName, dataSource);
                    if (dsp != null) {
                        dataSourcePool.poolMap.put(dsName, dsp);
                    }
                }
            } catch (Exception e) {
                Logger.warn(e, "Failed to gather datasource pool info.");
            }
        } else {
            Logger.warn("Cannot recognize datasource type or find datasource class.");
        }
        return dataSourcePool;
    }

    private static DataSourcePool getSingleDataSourceInfo(String dsName, BasicDataSource dataSource) throws NoSuchFieldException, IllegalAccessException {

        if (dataSource != null) {
            Field connectionPoolField = null;
            try {
                // connectionPool is private in BasicDataSource, so it is read by reflection. The
                // finally block resets the accessible flag whether or not the read succeeds.
                connectionPoolField = BasicDataSource.class.getDeclaredField("connectionPool");
                connectionPoolField.setAccessible(true);
                GenericObjectPool connectionPool = (GenericObjectPool) connectionPoolField.get(dataSource);
                // A null pool makes this method return null, and the caller then skips that name.
                if (connectionPool != null) {
                    DataSourcePool dsp = new DataSourcePool();
                    dsp.setDsName(dsName);
                    dsp.setNumActive(connectionPool.getNumActive());
                    dsp.setNumIdle(connectionPool.getNumIdle());
                    // For example, 3 active plus 2 idle connections gives numPhysical 5.
                    dsp.setNumPhysical(dsp.getNumActive() + dsp.getNumIdle());
                    return dsp;
                }
            } finally {
                if (connectionPoolField != null) {
                    connectionPoolField.setAccessible(false);
                }
            }
        }
        return null;
    }

    @JsonIgnore
    public Map<String, DataSourcePool> getPoolMap() {
        return poolMap;
    }

    @JsonProperty("name")
    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    @JsonProperty("maxActive")
    public int getNumPhysical() {
        return numPhysical;
    }

    public void setNumPhysical(int numPhysical) {
        this.numPhysical = numPhysical;
    }

    @JsonProperty("active")
    public int getNumActive() {
        return numActive;
    }

    public void setNumActive(int numActive) {
        this.numActive = numActive;
    }

    @JsonProperty("idle")
    public int getNumIdle() {
        return numIdle;
    }

    public void setNumIdle(int numIdle) {
        this.numIdle = numIdle;
    }
}
