/*
 * Drives the client from end to end, with tracing, logging and a custom Audit message type turned
 * on, and reads the JSON lines the console producer prints. It checks how a sub-trace links to its
 * parent, how SQL parameters are ordered, how the context string carries a trace into another
 * thread, and what the deprecated no-op client returns.
 */
package com.ai.aif.log4x.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.Log4xTestSupport;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.NullTrace;
import com.ai.aif.log4x.message.format.Trace;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

public class BasicLog4xClientTest extends Log4xTestSupport {

    private final Log4xClient client = Log4xManager.client();

    @Before
    public void traceEverything() {
        // This runs before each test, so every test starts with tracing and logging on and Audit
        // declared as a custom type, whatever an earlier test set.
        reconfigure("traceEnabled: true\nlogEnabled: true\nmessage:\n  custom:\n    - name: Audit\n");
    }

    @Test
    public void traceWithSubTraceSqlParamsLogAndCustomMessageReachTheConsole() throws Exception {
        Trace trace = client.getTrace();
        trace.setServiceName("order.create");
        client.startTrace(trace);
        Trace sub = client.getTrace();
        sub.setServiceName("order.insert");
        sub.setSql("insert into orders values (?, ?)");
        client.startTrace(sub);
        // The parameters are added as index 2 and then index 1. The sqlParam assert expects
        // ["1001","book"], so fillSqlParam orders them by index, not by the order of the calls.
        client.addSqlParam(2, "book");
        client.addSqlParam(1, "1001");
        client.fillSqlParam(sub);
        // This first finish closes the innermost started trace, the sub, with success. The later
        // finishTrace(false) closes the outer trace, whose JSON then shows success false.
        client.finishTrace(true);
        client.writeLog(new Log("{\"event\":\"created\"}"));
        Message audit = new Message();
        audit.setMsgType("Audit");
        client.sendMessage(audit);
        client.finishTrace(false);

        JsonNode subJson = json(awaitLines("order.insert", 1).get(0));
        JsonNode traceJson = json(awaitLines("\"order.create\"", 1).get(0));
        assertEquals(traceJson.get("traceId"), subJson.get("traceId"));
        // The child's pid field carries the parent trace's id.
        assertEquals(traceJson.get("id").asText(), subJson.get("pid").asText());
        assertEquals("[\"1001\",\"book\"]", subJson.get("spec").get("sqlParam").toString());
        assertTrue(subJson.get("success").asBoolean());
        assertTrue(subJson.get("msgTime").asLong() > 0);
        assertEquals(false, traceJson.get("success").asBoolean());
        awaitLines("{\"event\":\"created\"}", 1);
        awaitLines("\"msgType\":\"Audit\"", 1);
    }

    @Test
    public void contextStringContinuesTheTraceInAnotherThread() throws Exception {
        // The center is taken from the csf_center system property and appears as the sixth
        // #-separated field, at index 5.
        System.setProperty("csf_center", "east");
        Trace trace = client.getTrace();
        client.startTrace(trace);
        final String context = client.getTraceContextString();
        // A limit of -1 keeps trailing empty fields, so the count stays at 9 even when the last
        // fields are blank.
        assertEquals(9, context.split("#", -1).length);
        assertEquals("east", context.split("#", -1)[5]);

        final AtomicReference<Trace> continued = new AtomicReference<Trace>();
        final AtomicReference<String> oldFormat = new AtomicReference<String>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                client.resetTraceContext(context);
                // After the reset, getTrace in the worker gives a child of the original trace:
                // same traceId, the original id as parentId, an id of its own, sample flag 1 and
                // center east.
                continued.set(client.getTrace());
                // A dot-separated context is accepted as well; the assert shows it read as traceId
                // "tid" and written back with # separators.
                client.resetTraceContext("tid.pid.1.sn-1");
                oldFormat.set(client.getTraceId() + " " + client.getTraceContextString());
            }
        });
        worker.start();
        // join waits for the worker, so its writes to the AtomicReferences are complete and
        // visible before the asserts.
        worker.join();

        assertEquals(trace.getTraceId(), continued.get().getTraceId());
        assertEquals(trace.getId(), continued.get().getParentId());
        assertNotEquals(trace.getId(), continued.get().getId());
        assertEquals(1, continued.get().getSampleFlag());
        assertEquals("east", continued.get().getCenter());
        // the format of version 2.3
        assertTrue(oldFormat.get(), oldFormat.get().startsWith("tid tid#pid#1#sn-1#"));
        // This clears the trace state held for this thread, so the started trace does not carry
        // over into later tests that run on it.
        client.clearAllThreadLocal();
    }

    @Test
    public void deprecatedInstanceIsTheNoOpClient() {
        Log4xClient noOp = Log4xClient.getInstance();
        // getInstance gives a DefaultLog4xClient whose traces are NullTrace objects with an empty
        // traceId, yet its context string still begins with that trace's id.
        assertTrue(noOp instanceof DefaultLog4xClient);
        assertTrue(noOp.getTrace() instanceof NullTrace);
        assertEquals("", noOp.getTraceId());
        assertEquals(noOp.getTrace().getTraceId(), noOp.getTraceContextString().split("#")[0]);
    }

    private static JsonNode json(String line) throws Exception {
        return new ObjectMapper().readTree(line);
    }
}
