/*
 * Snapshot of JVM figures, created only through heartbeat(). That method records the current time,
 * garbage collector data and heap data, plus per-thread and data-source pool data when the
 * configuration enables them. Jackson writes the snapshot under the short names time, gc, heap,
 * thread and ds, turning the two maps into lists of their values and hiding the maps themselves.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.aif.log4x.message.format.jvm.DataSourcePool;
import com.ai.aif.log4x.message.format.jvm.GarbageCollector;
import com.ai.aif.log4x.message.format.jvm.HeapMemory;
import com.ai.aif.log4x.message.format.jvm.Threading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JVM监控指标数据<br/>
 * JVM数据会定期发送一条该消息，包含了JVM的指标数据
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)

public class Metric extends Message {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    private GarbageCollector garbageCollector;

    private HeapMemory heapMemory;

    private Map<String, Threading> threadingMap;

    private Map<String, DataSourcePool> poolMap;

    /**
     * Private so that every instance comes from heartbeat() and carries the "Metric" type.
     */
    private Metric() {
        super.setMsgType("Metric");
    }

    public static Metric heartbeat() {
        Metric metric = new Metric();
        metric.timestamp = SysDate.currentTime();
        metric.garbageCollector = GarbageCollector.getGarbageCollector();
        metric.heapMemory = HeapMemory.getMemoryInfo();

        // When gathering is disabled the map stays null, and getThreading then yields an empty
        // list, so the JSON still has an empty thread array.
        if (Log4xManager.config().isThreadGatheringEnabled()) {
            metric.threadingMap = Threading.getThreading().getThreadingMap();
        }

        // Same rule as the thread data: when gathering is off, poolMap stays null and ds
        // serializes as an empty list.
        if (Log4xManager.config().isDataSourceGatheringEnabled()) {
            metric.poolMap = DataSourcePool.getDataSourcePool().getPoolMap();
        }
        return metric;
    }

    @JsonProperty("time")
    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("gc")
    public GarbageCollector getGarbageCollector() {
        return garbageCollector;
    }

    @JsonProperty("heap")
    public HeapMemory getHeapMemory() {
        return heapMemory;
    }

    @JsonIgnore
    public Map<String, Threading> getThreadingMap() {
        return threadingMap;
    }

    @JsonProperty("thread")
    public List<Threading> getThreading() {
        // Copies the values into a new list, so the map keys are dropped from the output and
        // adding or removing list entries does not change the map.
        return threadingMap != null ? new ArrayList<Threading>(threadingMap.values()) : new ArrayList<Threading>(0);
    }

    @JsonIgnore
    public Map<String, DataSourcePool> getPoolMap() {
        return poolMap;
    }

    @JsonProperty("ds")
    public List<DataSourcePool> getDataSourcePool() {
        return poolMap != null ? new ArrayList<DataSourcePool>(poolMap.values()) : new ArrayList<DataSourcePool>(0);
    }

}
