/*
 * Serves as the base of the outputs that messages are written to and keeps a shared registry of
 * live producers keyed by type. getProducer returns the registered producer or has the factory
 * build one, all under LOCK, so each type has at most one live producer. resetProducer calls
 * releaseSub on each producer and empties the registry, so the next getProducer builds a new one.
 * Subclasses render messages with toJson, which applies the masks of the message's route as read
 * from Log4xManager's current configuration on each call.
 */
package com.ai.aif.log4x.message.producer;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.ConfigKey;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.CustomMessage;
import com.ai.aif.log4x.config.Property;
import com.ai.aif.log4x.config.TypeMapper;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonGenerator;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonParser;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonToken;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息的最终输出者(控制台、文件、Kafka)。存活的producer按类型保存，配置重新加载后全部释放，下一条消息按新配置重新创建。
 */
public abstract class AbstractProducer {

    /**
     * 创建、释放producer以及文件滚动时使用的锁
     */
    protected static final Lock LOCK = new ReentrantLock();

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * A plain HashMap, so every read and write of it goes through LOCK.
     */
    private static final Map<String, AbstractProducer> PRODUCERS = new HashMap<String, AbstractProducer>();

    /**
     * @return the live producer of that type, created by the factory when there is none; null when it cannot be
     * created.
     */
    public static <D> AbstractProducer getProducer(String type, ProducerFactory<? extends AbstractProducer, D> factory,
            D data) {
        LOCK.lock();
        try {
            AbstractProducer producer = PRODUCERS.get(type);
            if (producer == null) {
                // The factory runs while LOCK is held, so a slow creation also blocks other
                // lookups and resets. A null result is not stored, so the next call tries again.
                producer = factory.createProducer(type, data);
                if (producer != null) {
                    Logger.info("Created producer [{}]", type);
                    PRODUCERS.put(type, producer);
                }
            }
            return producer;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Releases every live producer.
     */
    public static void resetProducer() {
        LOCK.lock();
        try {
            for (AbstractProducer producer : PRODUCERS.values()) {
                // LOCK is reentrant, so a releaseSub that takes it again on this thread does not
                // deadlock. If one releaseSub throws, the finally still unlocks, but the remaining
                // producers are not released and the map is not cleared.
                producer.releaseSub();
            }
            PRODUCERS.clear();
        } finally {
            LOCK.unlock();
        }
    }

    public abstract void produce(Message message);

    public void produce(List<Message> messages) {
        // Sends the messages one at a time, in list order.
        for (Message message : messages) {
            produce(message);
        }
    }

    /**
     * Hands on what is still buffered; called when no message is waiting.
     */
    public void flush() {
    }

    /**
     * Releases what the producer holds.
     */
    public abstract void releaseSub();

    /**
     * @return the message's JSON, where every match of the masks of its route in a string value is replaced by
     * asterisks; keys and numbers stay as they are. A text that is not JSON is masked whole.
     */
    protected static String toJson(Message message) {
        String json = message.toJsonString();
        // The route is the name TypeMapper gives the message type. With no active masks, the JSON
        // is returned without being parsed again.
        Collection<Property<String, Pattern>> masks = getMasks(TypeMapper.getName(message.getMsgType()));
        if (masks.isEmpty()) {
            return json;
        }
        StringWriter out = new StringWriter();
        try (JsonParser parser = JSON_FACTORY.createParser(json);
                JsonGenerator generator = JSON_FACTORY.createGenerator(out)) {
            // Streams the JSON token by token. Field names and numbers are copied exactly as they
            // were; only string values are masked.
            while (parser.nextToken() != null) {
                if (parser.currentToken() == JsonToken.VALUE_STRING) {
                    generator.writeString(mask(parser.getText(), masks));
                } else {
                    generator.copyCurrentEventExact(parser);
                }
            }
        } catch (IOException e) {
            // On a parse failure the partial output is dropped and the whole text is masked
            // instead.
            return mask(json, masks);
        }
        return out.toString();
    }

    private static String mask(String text, Collection<Property<String, Pattern>> masks) {
        // Masks run in sequence, each on the output of the one before, in the order of the
        // configuration map's values.
        for (Property<String, Pattern> mask : masks) {
            Matcher matcher = mask.getValue().matcher(text);
            StringBuffer buf = new StringBuffer();
            while (matcher.find()) {
                // Each match becomes as many asterisks as it has characters, newlines included
                // through (?s). For example, \d{4} turns "card 1234" into "card ****". Asterisks
                // hold no $ or \, so appendReplacement takes them literally.
                matcher.appendReplacement(buf, matcher.group().replaceAll("(?s).", "*"));
            }
            text = matcher.appendTail(buf).toString();
        }
        return text;
    }

    private static Collection<Property<String, Pattern>> getMasks(String route) {
        Configuration config = Log4xManager.config();
        // Trace and log use their own switches and maps. Any other route is looked up as a custom
        // message, and an unknown one gets no masks.
        if (ConfigKey.TRACE.equals(route)) {
            return config.isTraceMaskEnabled() ? config.getTraceMaskPattern().values()
                    : Collections.<Property<String, Pattern>>emptyList();
        }
        if (ConfigKey.LOG.equals(route)) {
            return config.isLogMaskEnabled() ? config.getLogMaskPattern().values()
                    : Collections.<Property<String, Pattern>>emptyList();
        }
        CustomMessage cm = TypeMapper.getCustomMessage(route);
        return cm != null && cm.isMaskEnabled() ? cm.getMaskPattern().values()
                : Collections.<Property<String, Pattern>>emptyList();
    }
}
