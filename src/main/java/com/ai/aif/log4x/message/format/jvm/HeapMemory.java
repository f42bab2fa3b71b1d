/*
 * Records the heap's used, committed and max bytes once, from the platform MemoryMXBean, when
 * getMemoryInfo is called; the values do not change afterwards. Field auto-detection for JSON is
 * turned off, so serialization relies on the getters.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * 堆内存使用情况(字节)
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class HeapMemory {

    private long used;
    private long committed;
    private long max;

    private HeapMemory(long used, long committed, long max) {
        this.used = used;
        this.committed = committed;
        this.max = max;
    }

    public static HeapMemory getMemoryInfo() {
        MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // Per MemoryUsage, max is -1 when the heap has no defined limit, and used never exceeds
        // committed.
        return new HeapMemory(usage.getUsed(), usage.getCommitted(), usage.getMax());
    }

    public long getUsed() {
        return used;
    }

    public long getCommitted() {
        return committed;
    }

    public long getMax() {
        return max;
    }
}
