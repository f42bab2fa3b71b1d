/*
 * Holds the identifiers of one trace as it passes between threads and services. The constructor
 * fills center and cluster from the FetchMetaFieldFactory implementation; all other fields are set
 * by callers. toString joins nine fields in a fixed order with '#', which is the text form the
 * class comment describes. toJsonString gives a JSON form through JsonHelper.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.util.JsonHelper;
import com.ai.aif.log4x.util.Strings;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 调用链上下文，在线程与服务之间以字符串形式传递：<br/>
 * traceId#id#sampleFlag#serialNo#serviceName#center#channel#region#cluster
 */
public class TraceContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The separator of toString's text form; field positions are fixed, so the field order there
     * must not change.
     */
    private static final char SEPARATOR = '#';

    private String traceId;

    private String id;

    /* 采样标记：1 采样，-1 不采样，0 未确定 */
    private int sampleFlag;

    private String serialNo;

    private String serviceName;

    private String center;

    private String channel;

    private String region;

    private String cluster;

    /**
     * This flag is not part of the '#' text form, so it does not travel with that string.
     */
    private boolean active;

    /**
     * A fresh context carries the local center and cluster; setters can replace them with values
     * from an incoming context.
     */
    public TraceContext() {
        IFetchMetaFields fetchMetaFields = FetchMetaFieldFactory.getFetchMetaFieldsImpl();
        this.center = fetchMetaFields.getCenter();
        this.cluster = fetchMetaFields.getCluster();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSampleFlag() {
        return sampleFlag;
    }

    public void setSampleFlag(int sampleFlag) {
        this.sampleFlag = sampleFlag;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String toJsonString() {
        return JsonHelper.writeValueAsString(this);
    }

    @Override
    public String toString() {
        // Null-free example: traceId t1, id 1.2, sampleFlag 1, serialNo s9, serviceName
        // order.create, center c1, channel web, region r1, cluster k1 give
        // "t1#1.2#1#s9#order.create#c1#web#r1#k1".
        return Strings.join(Arrays.asList(traceId, id, sampleFlag, serialNo, serviceName, center, channel, region,
                cluster).iterator(), SEPARATOR);
    }
}
