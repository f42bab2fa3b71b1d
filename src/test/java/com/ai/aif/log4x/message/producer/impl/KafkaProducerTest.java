/*
 * Checks the Kafka producer. Mock Kafka clients are registered as the live producers of the trace
 * and log routes, so the records can be inspected. Trace records are keyed by trace id, and log
 * records go without a key. The second test reads the client properties that a route gets, from a
 * route-specific section, from the default section, or from Kerberos settings.
 */
package com.ai.aif.log4x.message.producer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.Log4xTestSupport;
import com.ai.aif.log4x.config.ConfigKey;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.TraceContext;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.Test;

public class KafkaProducerTest extends Log4xTestSupport {

    @Test
    public void tracesAndLogsGoToTheirTopicsTracesKeyedByTraceId() throws Exception {
        // Traces and logs each name their own topic, so the test can tell the routes apart by
        // topic alone.
        reconfigure("traceEnabled: true\nlogEnabled: true\nproducerType: kafka\nmessage:\n"
                + "  trace: {topic: T-TOPIC}\n  log: {topic: L-TOPIC}\n");
        // The mocks must be registered before anything is sent, so the first send on each route
        // finds them rather than a real client.
        MockProducer<byte[], byte[]> traces = liveClient("trace");
        MockProducer<byte[], byte[]> logs = liveClient("log");

        Log4xClient client = Log4xManager.client();
        Trace trace = client.getTrace();
        trace.setServiceName("order.create");
        client.logTrace(trace);
        client.writeLog(new Log("{\"event\":\"created\"}"));
        client.resetTraceContext(new TraceContext()); // a trace without a trace id goes with no key
        Trace unkeyed = client.getTrace();
        unkeyed.setServiceName("order.unkeyed");
        client.logTrace(unkeyed);

        // Waits for both traces. The first one carries the trace id as its UTF-8 key.
        ProducerRecord<byte[], byte[]> traceRecord = await(traces, 2).get(0);
        assertEquals("T-TOPIC", traceRecord.topic());
        assertEquals(trace.getTraceId(), new String(traceRecord.key(), StandardCharsets.UTF_8));
        // Resetting the trace context leaves the new trace with no id, so its record at history
        // index 1 has a null key.
        assertNull(unkeyed.getTraceId());
        assertTrue(new String(traces.history().get(1).value(), StandardCharsets.UTF_8).contains("order.unkeyed"));
        assertNull(traces.history().get(1).key());
        assertTrue(new String(traceRecord.value(), StandardCharsets.UTF_8).contains("\"serviceName\":\"order.create\""));
        ProducerRecord<byte[], byte[]> logRecord = await(logs, 1).get(0);
        assertEquals("L-TOPIC", logRecord.topic());
        assertNull(logRecord.key());
        assertEquals("{\"event\":\"created\"}", new String(logRecord.value(), StandardCharsets.UTF_8));

        // Resetting the producers closes the live clients, which the closed mock shows.
        AbstractProducer.resetProducer();
        assertTrue(traces.closed());
    }

    @Test
    public void clientTakesItsRoutePropertiesElseDefaultAndKerberos() {
        // Security auth switches on Kerberos. The user principal and the directory holding the
        // keytab and krb5.conf come from this text.
        reconfigure("useSecurityAuth: true\nuserPrincipal: log4x@EXAMPLE.COM\nsecurityFileDir: 'C:\\log4x'\n"
                + "kafka:\n  default: {bootstrap.servers: 'localhost:9092'}\n  trace: {bootstrap.servers: 'other:9092'}\n");
        // The trace route has its own bootstrap.servers, which wins over the default.
        assertEquals("other:9092", KafkaProducer.getClientProperties("trace").getProperty("bootstrap.servers"));
        Properties props = KafkaProducer.getClientProperties("log");
        // The log route has no section of its own, so it falls back to the default one, with
        // byte-array serializers added.
        assertEquals("localhost:9092", props.getProperty("bootstrap.servers"));
        assertEquals(ByteArraySerializer.class.getName(), props.getProperty("value.serializer"));
        assertEquals("SASL_PLAINTEXT", props.getProperty("security.protocol"));
        assertEquals("GSSAPI", props.getProperty("sasl.mechanism"));
        // The JAAS text is parsed by Kafka's own loader, so the keytab and principal options are
        // checked as Kafka would read them.
        Map<String, ?> jaas = JaasContext.loadClientContext(Collections.singletonMap("sasl.jaas.config",
                new Password(props.getProperty("sasl.jaas.config")))).configurationEntries().get(0).getOptions();
        assertEquals("C:\\log4x" + File.separator + "user.keytab", jaas.get("keyTab"));
        assertEquals("log4x@EXAMPLE.COM", jaas.get("principal"));
        // The Kerberos config path is also set as a JVM-wide system property, not only in the
        // client properties.
        assertEquals("C:\\log4x" + File.separator + "krb5.conf", System.getProperty("java.security.krb5.conf"));
    }

    /**
     * Makes a MockProducer the live Kafka client of the route, as the factory's own client would be.
     */
    private static MockProducer<byte[], byte[]> liveClient(String route) {
        // With autoComplete set to true, each send completes at once and is recorded in history()
        // with no broker.
        final MockProducer<byte[], byte[]> mock = new MockProducer<byte[], byte[]>(true, new ByteArraySerializer(),
                new ByteArraySerializer());
        // The test relies on getProducer keeping the first producer built under this route key, so
        // the client's later sends reach the mock.
        AbstractProducer.getProducer(ConfigKey.KAFKA + "." + route, new ProducerFactory<KafkaProducer, Void>() {
            @Override
            public KafkaProducer createProducer(String type, Void data) {
                return new KafkaProducer(mock);
            }
        }, null);
        return mock;
    }

    /**
     * Polls every 20 ms for up to 10 seconds. If fewer records came, it returns the short history
     * anyway, and the assertions that follow then fail.
     */
    private static List<ProducerRecord<byte[], byte[]>> await(MockProducer<byte[], byte[]> mock, int count)
            throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (mock.history().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return mock.history();
    }
}
