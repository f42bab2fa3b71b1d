/*
 * Holds one route's bounded message queue and runs its sender loop. load stamps a message, counts
 * it and enqueues it by the route's full-buffer policy. run polls the queue, drains up to
 * messageBatchSize messages and passes them to the file, Kafka or console producer. When
 * self-monitoring is on, the Monitoring counters are also sent as a message once per monitor
 * interval. The counters are shared between callers of load and the sender thread.
 */
package com.ai.aif.log4x.message.transport;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.config.ConfigKey;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.CustomMessage;
import com.ai.aif.log4x.config.TypeMapper;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Monitoring;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.impl.ConsoleProducer;
import com.ai.aif.log4x.message.producer.impl.KafkaProducer;
import com.ai.aif.log4x.message.producer.impl.rolling.RollingFileProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 一个路由的消息缓冲区及其发送线程：load将消息放入缓冲区，发送线程每次取至多messageBatchSize条交给producerType对应的producer
 */
public class Transporter implements Runnable {

    /**
     * Compared ignoring case; any other policy value makes load block.
     */
    private static final String DISCARD = "discard";

    /**
     * 未开启自我监控时，发送线程等待消息的最长时间(毫秒)
     */
    private static final long IDLE_POLL_MS = 1000;

    private final String name;

    private final BlockingQueue<Message> buffer;

    private final Monitoring monitoring;

    Transporter(String name) {
        this.name = name;
        // The capacity is fixed when the transporter is built; a later config change does not
        // resize it.
        this.buffer = new ArrayBlockingQueue<Message>(Log4xManager.config().getLocalBufferSize());
        this.monitoring = new Monitoring(name);
        // Starts the first monitoring window.
        this.monitoring.resetStartTime();
    }

    /**
     * Puts the message into the buffer. When the buffer is full, the route's policy "discard" drops the message,
     * any other waits for room.
     */
    public void load(Message message) {
        // A msgTime of 0 means the time was never set, so the message is stamped when it is
        // enqueued.
        if (message.getMsgTime() == 0) {
            message.setMsgTime(SysDate.currentTime());
        }
        // Counted before enqueueing, so the total includes messages that end up discarded.
        monitoring.incrementTotalMsgNum();
        if (DISCARD.equalsIgnoreCase(getBufferFullPolicy())) {
            // offer returns false at once when the queue is full, without waiting.
            if (!buffer.offer(message)) {
                monitoring.incrementDiscardMsgNum();
            }
        } else {
            try {
                // put blocks the calling thread until the sender thread makes room.
                buffer.put(message);
            } catch (InterruptedException e) {
                // If the wait is interrupted, the flag is restored and the message is dropped and
                // counted as discarded.
                Thread.currentThread().interrupt();
                monitoring.incrementDiscardMsgNum();
            }
        }
    }

    /**
     * The policy is read on every load: the built-in routes have their own settings, a custom
     * message has its own policy, and anything else gets the default.
     */
    private String getBufferFullPolicy() {
        Configuration config = Log4xManager.config();
        if (ConfigKey.TRACE.equals(name)) {
            return config.getBufferFullPolicyOfTrace();
        }
        if (ConfigKey.LOG.equals(name)) {
            return config.getBufferFullPolicyOfLog();
        }
        if (ConfigKey.METRIC.equals(name)) {
            return config.getBufferFullPolicyOfMetric();
        }
        CustomMessage cm = TypeMapper.getCustomMessage(name);
        return cm != null ? cm.getBufferFullPolicy() : config.getDefaultBufferFullPolicy();
    }

    @Override
    public void run() {
        List<Message> batch = new ArrayList<Message>();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // With monitoring on, the timeout is the time left in the window. For example,
                // start 10000, interval 60000 and now 65000 give 5000 ms. An overdue window gives
                // a negative value, which Math.max turns into 1 ms.
                long timeout = Monitoring.enabled()
                        ? monitoring.getStartTime() + Log4xManager.config().getMonitorLogIntervalMs() - SysDate.currentTime()
                        : IDLE_POLL_MS;
                Message message = buffer.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
                if (message != null) {
                    batch.add(message);
                    // The first message plus at most batchSize-1 drained ones keeps a batch to at
                    // most messageBatchSize messages.
                    buffer.drainTo(batch, Log4xManager.config().getMessageBatchSize() - 1);
                    send(batch);
                }
                // This check runs after every poll, including empty ones, so counts go out even
                // when the route is idle.
                if (Monitoring.enabled() && SysDate.currentTime() - monitoring.getStartTime()
                        >= Log4xManager.config().getMonitorLogIntervalMs()) {
                    sendMonitoring();
                }
            } catch (InterruptedException e) {
                // Restoring the flag ends the loop.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Logger.error(e, "Transporter [{}] failed to send messages", name);
            } finally {
                // Clearing the batch in finally means a batch that failed is never sent again with
                // the next one.
                batch.clear();
            }
        }
    }

    private void send(List<Message> messages) {
        // The producer type is read per batch, so a change of type takes effect on the next batch.
        String producerType = Log4xManager.config().getProducerType();
        AbstractProducer producer = getProducer(producerType);
        // Without a producer, the whole batch is counted as discarded.
        if (producer == null) {
            for (int i = 0; i < messages.size(); i++) {
                monitoring.incrementDiscardMsgNum();
            }
            return;
        }
        producer.produce(messages);
        // Only the file and Kafka types are counted as sent; console output appears only in the
        // total. The count is taken when produce returns, so a later asynchronous Kafka failure is
        // not reflected.
        for (int i = 0; i < messages.size(); i++) {
            if (ConfigKey.FILE.equalsIgnoreCase(producerType)) {
                monitoring.incrementFileMsgNum();
            } else if (ConfigKey.KAFKA.equalsIgnoreCase(producerType)) {
                monitoring.incrementKafkaMsgNum();
            }
        }
        // The producer is flushed only once the queue is empty, so under steady load flushing
        // waits until the sender catches up.
        if (buffer.isEmpty()) {
            producer.flush();
        }
    }

    /**
     * Sends the counts since the last time as a message of type "Monitor", and starts counting anew.
     */
    private void sendMonitoring() {
        // Each counter is read and zeroed together, so messages counted after this point fall into
        // the next window.
        Monitoring counts = new Monitoring(name, monitoring.getAndResetTotalMsgNum(),
                monitoring.getAndResetKafkaMsgNum(), monitoring.getAndResetFileMsgNum(),
                monitoring.getAndResetDiscardMsgNum());
        // The old window start is copied before the reset, so the Monitor message covers the span
        // from that start to now.
        counts.setStartTime(monitoring.getStartTime());
        monitoring.resetStartTime();
        counts.setMsgTime(SysDate.currentTime());
        AbstractProducer producer = getProducer(Log4xManager.config().getProducerType());
        // With no producer, these counts are lost, because the counters have already been reset.
        if (producer != null) {
            producer.produce(counts);
            producer.flush();
        }
    }

    private AbstractProducer getProducer(String producerType) {
        Configuration config = Log4xManager.config();
        // Every route shares the one file producer keyed by ConfigKey.FILE. Kafka producers are
        // per route name, and any other type falls back to the console.
        if (ConfigKey.FILE.equalsIgnoreCase(producerType)) {
            return RollingFileProducer.getFileProducer(ConfigKey.FILE, config.getDataDir(), true, true,
                    config.isBufferedIO(), config.getBufferSize(), config.getFileNamePattern());
        }
        if (ConfigKey.KAFKA.equalsIgnoreCase(producerType)) {
            return KafkaProducer.getKafkaProducer(name);
        }
        return ConsoleProducer.getConsoleProducer();
    }
}
