import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;

/**
 * log4x in one file: run from the repository's root after the build, with example/log4x.yaml on the class path.
 */
public class Example {

    /** A custom message: its msgType is the name of a "custom" entry in log4x.yaml. */
    public static class Audit extends Message {
        private final String action;

        Audit(String action) {
            setMsgType("Audit");
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    public static void main(String[] args) throws Exception {
        Log4xClient client = Log4xManager.client();

        Trace trace = client.getTrace();
        trace.setServiceName("order.create");
        client.startTrace(trace);

        Trace sub = client.getTrace(); // a sub-trace of the started trace
        sub.setServiceName("order.insert");
        sub.setSql("insert into orders(id, item) values (?, ?)");
        client.startTrace(sub);
        client.addSqlParam(1, "1001");
        client.addSqlParam(2, "book");
        client.fillSqlParam(sub);
        client.finishTrace(true); // ends the sub-trace

        client.writeLog(new Log("{\"event\":\"order created\",\"orderId\":1001}"));
        client.sendMessage(new Audit("approve"));

        String context = client.getTraceContextString();
        Thread worker = new Thread(() -> {
            client.resetTraceContext(context); // continues the trace in this thread
            Trace notify = client.getTrace();
            notify.setServiceName("order.notify");
            client.startTrace(notify);
            client.finishTrace(true);
            client.clearAllThreadLocal();
        });
        worker.start();
        worker.join();

        client.finishTrace(true); // ends the trace
        Thread.sleep(2000); // the messages leave from log4x's daemon threads
    }
}
