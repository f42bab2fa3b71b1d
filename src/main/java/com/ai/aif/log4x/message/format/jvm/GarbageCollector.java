/*
 * Snapshots JVM garbage-collection counts: a static block fetches the collector MXBeans once, and
 * getGarbageCollector copies the first collector's count into ygc and the second's into fgc.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.util.Objects;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * With field detection off, Jackson reads ygc and fgc only through the getters and setters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class GarbageCollector {
    private static List<GarbageCollectorMXBean> gcMXBeans;
    private long ygc;
    private long fgc;

    static {
        try {
            gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        } catch (Exception e) {
           // ignore exception.
        }
    }

    private GarbageCollector(long ygc, long fgc) {
        this.ygc = ygc;
        this.fgc = fgc;
    }

    /**
     * Requires that the static lookup succeeded and found at least two collectors; each count goes
     * through Objects.toLong with 0 as fallback.
     */
    public static GarbageCollector getGarbageCollector() {
        //
        //java.lang:type=GarbageCollector,name=PS Scavenge ygc  ( from 0 )
        //java.lang:type=GarbageCollector,name=PS MarkSweep  fgc ( from 1)
        //
        return new GarbageCollector(Objects.toLong(gcMXBeans.get(0).getCollectionCount(), 0L)
            , Objects.toLong(gcMXBeans.get(1).getCollectionCount(), 0L));
    }

    public long getYgc() {
        return ygc;
    }

    public void setYgc(long ygc) {
        this.ygc = ygc;
    }

    public long getFgc() {
        return fgc;
    }

    public void setFgc(long fgc) {
        this.fgc = fgc;
    }
}
