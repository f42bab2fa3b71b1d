/*
 * Checks the masking settings and the switching of producer types through the client. Each test
 * reconfigures the client from YAML text, sends messages, and then waits for the lines to appear
 * on the console or in a file.
 */
package com.ai.aif.log4x.message.producer;

import static org.junit.Assert.assertEquals;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.Log4xTestSupport;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractProducerTest extends Log4xTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Log4xClient client = Log4xManager.client();

    @Test
    public void masksHideWhatTheyMatchOnlyWhereEnabled() throws Exception {
        // Trace masking is switched on. The log section lists a mask but never enables it, so log
        // text must stay as it is. The Audit custom type masks "ID-42" into five stars, and the
        // phone number's eleven digits become eleven stars.
        reconfigure("traceEnabled: true\nlogEnabled: true\nmessage:\n"
                + "  trace:\n    maskEnabled: true\n    mask:\n      - {name: phone, type: regex, pattern: '1[0-9]{10}'}\n"
                + "  log:\n    mask:\n      - {name: phone, type: regex, pattern: '1[0-9]{10}'}\n"
                + "  custom:\n    - {name: Audit, maskEnabled: true, mask: [{name: id, pattern: 'ID-[0-9]+'}]}\n");
        Trace trace = client.getTrace();
        trace.setServiceName("call 13812345678");
        client.logTrace(trace);
        client.writeLog(new Log("{\"log\":\"13812345678\"}"));
        Message audit = new Message();
        audit.setMsgType("Audit");
        audit.setAppName("ID-42");
        client.sendMessage(audit);

        String traced = awaitLines("\"serviceName\":\"call ***********\"", 1).get(0);
        // Masking must leave the other fields alone: the printed msgTime still equals the trace's
        // own msgTime.
        assertEquals(trace.getMsgTime(), new ObjectMapper().readTree(traced).get("msgTime").asLong());
        // The log mask is not enabled, so the phone number comes through unmasked.
        awaitLines("{\"log\":\"13812345678\"}", 1);
        awaitLines("\"appName\":\"*****\"", 1);
    }

    @Test
    public void reconfiguredProducerTypeBuildsTheNextProducer() throws Exception {
        // The file is named after the current server with a ".log" suffix, inside the temporary
        // data directory.
        reconfigure("logEnabled: true\nproducerType: file\nfile:\n  dataDir: '" + tmp.getRoot() + "'\n");
        client.writeLog(new Log("{\"to\":\"file\"}"));
        File file = new File(tmp.getRoot(), RuntimeUtils.getCurrServerName() + ".log");
        awaitFile(file, "{\"to\":\"file\"}");

        // This second reconfigure must make the next message go to the console instead of being
        // appended to the file.
        reconfigure("logEnabled: true\nproducerType: console\n");
        client.writeLog(new Log("{\"to\":\"console\"}"));
        awaitLines("{\"to\":\"console\"}", 1);
        // The file still holds only the first message, which shows the console log never reached
        // it.
        assertEquals("{\"to\":\"file\"}" + System.lineSeparator(),
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
