/*
 * Turns each message into UTF-8 JSON bytes and sends it to the Kafka topic that TypeMapper maps
 * from the message type. getKafkaProducer asks AbstractProducer.getProducer for the producer of a
 * route, under a key made of ConfigKey.KAFKA, a dot and the route; FACTORY builds it when needed.
 * The client settings are the route's broker entry, else the default entry. Byte-array serializers
 * are always added, and Kerberos SASL settings are added when security auth is on. Sends are
 * asynchronous and CALLBACK only logs failures; releaseSub closes the wrapped client.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.ConfigKey;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.TypeMapper;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerFactory;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.FileUtils;
import com.ai.aif.log4x.util.Strings;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * 将消息的JSON发送到Kafka主题 {@link TypeMapper#getTopic(String)}。每个路由一个Kafka客户端，使用kafka配置段中该路由的属性，
 * 没有时使用default的属性；Trace以traceId为key分区(partitioningByKey)。
 */
public class KafkaProducer extends AbstractProducer {

    /**
     * Builds a new Kafka client from getClientProperties(route); type appears only in the error
     * log. On KafkaException it returns null instead of throwing, and Transporter.send checks for
     * a null producer and counts that batch as discarded.
     */
    private static final ProducerFactory<KafkaProducer, String> FACTORY = new ProducerFactory<KafkaProducer, String>() {
        @Override
        public KafkaProducer createProducer(String type, String route) {
            try {
                return new KafkaProducer(
                        new org.apache.kafka.clients.producer.KafkaProducer<byte[], byte[]>(getClientProperties(route)));
            } catch (KafkaException e) {
                Logger.error(e, "KafkaProducer [{}] cannot be created", type);
                return null;
            }
        }
    };

    /**
     * One callback is shared by every send. The Kafka client calls it when a send completes; a
     * successful send does nothing, and a failed one is logged but not retried.
     */
    private static final Callback CALLBACK = new Callback() {
        @Override
        public void onCompletion(RecordMetadata metadata, Exception exception) {
            if (exception != null) {
                Logger.error(exception, "Failed to send a message to Kafka");
            }
        }
    };

    /**
     * Owned by this producer and closed in releaseSub; after that, produce can no longer send
     * through it.
     */
    private final Producer<byte[], byte[]> client;

    public KafkaProducer(Producer<byte[], byte[]> client) {
        this.client = client;
    }

    /**
     * @return the live producer of the route, created from the current settings when there is none.
     */
    public static AbstractProducer getKafkaProducer(String route) {
        // For example, route "trace" gives the key ConfigKey.KAFKA + ".trace". The route is also
        // passed on so the factory can read that route's properties.
        return getProducer(ConfigKey.KAFKA + "." + route, FACTORY, route);
    }

    /**
     * @return the client properties of the route, else of "default", with Kerberos when useSecurityAuth.
     */
    static Properties getClientProperties(String route) {
        Configuration config = Log4xManager.config();
        Properties props = new Properties();
        // Route settings win outright; the default entry is used only when the route has no entry,
        // and the two are never merged.
        Properties routeProps = config.getMessageBrokerMap().get(route);
        if (routeProps == null) {
            routeProps = config.getMessageBrokerMap().get(ConfigKey.DEFAULT_KEY);
        }
        if (routeProps != null) {
            // Copying into a new Properties object keeps the puts below from changing the shared
            // entry in the configuration's broker map.
            props.putAll(routeProps);
        }
        // Both serializers are overwritten whatever the configuration says, because produce always
        // hands the client byte arrays.
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        if (config.useSecurityAuth()) {
            String dir = config.securityFileDir() + FileUtils.SEPARATOR;
            // This is a JVM-wide system property, so every Kerberos user in the process sees it,
            // and the last route to be built decides its value.
            System.setProperty("java.security.krb5.conf", dir + config.krbConfFile());
            // putIfAbsent lets a route's own settings override the protocol and the service name,
            // while the mechanism and the JAAS line below are always forced.
            props.putIfAbsent(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_PLAINTEXT");
            props.putIfAbsent(SaslConfigs.SASL_KERBEROS_SERVICE_NAME, "kafka");
            props.put(SaslConfigs.SASL_MECHANISM, "GSSAPI");
            props.put(SaslConfigs.SASL_JAAS_CONFIG, "com.sun.security.auth.module.Krb5LoginModule required"
                    + " useKeyTab=true storeKey=true keyTab=" + jaasQuote(dir + config.userKeytabFile())
                    + " principal=" + jaasQuote(config.userPrincipal()) + ";");
        }
        return props;
    }

    /**
     * @return the value in double quotes, with backslashes and quotes escaped for the JAAS configuration's parser.
     */
    private static String jaasQuote(String value) {
        // Backslashes are escaped before quotes; in the other order, the backslashes added in
        // front of quotes would be doubled again. For example, a"b\c becomes "a\"b\\c".
        return Strings.dquote(Strings.replace(Strings.replace(value, "\\", "\\\\"), "\"", "\\\""));
    }

    @Override
    public void produce(Message message) {
        // A null key leaves the choice of partition to the Kafka client. A key is set only for a
        // Trace with a non-null traceId while partitioningByKey is on, so all messages of one
        // trace go to the same partition.
        byte[] key = null;
        if (message instanceof Trace && Log4xManager.config().isPartitioningByKey()
                && ((Trace) message).getTraceId() != null) {
            key = ((Trace) message).getTraceId().getBytes(Charsets.UTF_8);
        }
        // send returns without waiting for the broker, so a failure surfaces only later, through
        // CALLBACK.
        client.send(new ProducerRecord<byte[], byte[]>(TypeMapper.getTopic(message.getMsgType()), key,
                toJson(message).getBytes(Charsets.UTF_8)), CALLBACK);
    }

    @Override
    public void releaseSub() {
        // The Kafka client's close waits for sends already accepted to finish before releasing its
        // resources.
        client.close();
    }
}
