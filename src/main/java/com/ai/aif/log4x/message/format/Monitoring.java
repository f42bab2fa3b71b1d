/*
 * Self-monitoring counters for the collecting process: a total count plus counts sent to Kafka,
 * written to file and discarded. The counts are held in AtomicLongs so that many threads can
 * increment them without locks. They can be read plainly, or through the getAndReset methods,
 * which zero each counter as they read it. reset clears all four counters and restarts the window
 * start time. It serializes as a "Monitor" message with total, toKafka, toFile and discard, plus
 * the transporter type, start time and local buffer size.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 日志采集进程的采集指标<br/>
 * 自我监控的消息
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)

public class Monitoring extends Message {

    private String transporterType;
    private AtomicLong totalMsgNum = new AtomicLong(0);
    private AtomicLong kafkaMsgNum = new AtomicLong(0);
    private AtomicLong fileMsgNum = new AtomicLong(0);
    private AtomicLong discardMsgNum = new AtomicLong(0);
    private long startTime;

    public Monitoring(String transporterType) {
        super.setMsgType("Monitor");
        this.transporterType = transporterType;
    }

    /**
     * Seeds the four counters with the given values; startTime stays 0 until it is set or reset.
     */
    public Monitoring(String transporterType, long totalMsgNum, long kafkaMsgNum, long fileMsgNum, long discardMsgNum) {
        this(transporterType);
        this.totalMsgNum.set(totalMsgNum);
        this.kafkaMsgNum.set(kafkaMsgNum);
        this.fileMsgNum.set(fileMsgNum);
        this.discardMsgNum.set(discardMsgNum);
    }

    /**
     * Each counter is zeroed separately, so an increment racing with reset can land before or
     * after its counter is cleared, and the four are not reset as one atomic step.
     */
    public void reset() {
        totalMsgNum.set(0);
        kafkaMsgNum.set(0);
        fileMsgNum.set(0);
        discardMsgNum.set(0);
        resetStartTime();
    }

    public String getTransporterType() {
        return transporterType;
    }

    @JsonProperty("total")
    public long getTotalMsgNum() {
        return totalMsgNum.longValue();
    }

    @JsonIgnore
    public long getAndResetTotalMsgNum() {
        // getAndSet returns the count and zeroes it in one atomic step, so no increment between
        // the read and the reset is lost.
        return totalMsgNum.getAndSet(0);
    }

    public void incrementTotalMsgNum() {
        totalMsgNum.incrementAndGet();
    }

    @JsonProperty("toKafka")
    public long getKafkaMsgNum() {
        return kafkaMsgNum.longValue();
    }

    @JsonIgnore
    public long getAndResetKafkaMsgNum() {
        return kafkaMsgNum.getAndSet(0);
    }

    public void incrementKafkaMsgNum() {
        kafkaMsgNum.incrementAndGet();
    }

    @JsonProperty("toFile")
    public long getFileMsgNum() {
        return fileMsgNum.longValue();
    }

    @JsonIgnore
    public long getAndResetFileMsgNum() {
        return fileMsgNum.getAndSet(0);
    }

    public void incrementFileMsgNum() {
        fileMsgNum.incrementAndGet();
    }

    @JsonProperty("discard")
    public long getDiscardMsgNum() {
        return discardMsgNum.longValue();
    }

    @JsonIgnore
    public long getAndResetDiscardMsgNum() {
        return discardMsgNum.getAndSet(0);
    }

    public void incrementDiscardMsgNum() {
        discardMsgNum.incrementAndGet();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void resetStartTime() {
        this.startTime = SysDate.currentTime();
    }

    /**
     * Read from the configuration on every call rather than stored, so the serialized value
     * follows the current setting.
     */
    public int getLocalBufferSize() {
        return Log4xManager.config().getLocalBufferSize();
    }

    public static boolean enabled() {
        return Log4xManager.config().isSelfMonitorEnabled();
    }
}
