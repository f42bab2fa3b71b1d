/*
 * Tracks call traces per thread and sends finished ones through MessageManager.sendMessage, which
 * only dispatches while tracing is enabled. Each thread keeps a stack of open traces, an upstream
 * TraceContext, a lazily created NullTrace, pending SQL parameters and an extension map, all held
 * in ThreadLocals; the sampling counter and the compiled filter patterns are static and shared by
 * all threads and instances. The usual cycle is getTrace to build a trace, startTrace to stamp its
 * start time, decide sampling and push it, then finishTrace to pop the top trace and send it only
 * when its sample flag is 1. resetTraceContext and clear wipe the thread's state, so nothing from
 * earlier work carries over to later work on the same thread.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.NullTrace;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;
import com.ai.aif.log4x.message.format.misc.TraceKey;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class TraceManager extends MessageManager {

    /**
     * Stack of traces started but not yet finished on this thread; the top is the current trace
     * and the parent for new sub-traces.
     */
    private static volatile ThreadLocal<Stack<Trace>> traceStackThreadLocal = new ThreadLocal<Stack<Trace>>();
    /**
     * Context received from upstream through resetTraceContext, or an empty one created on demand;
     * it is used when the stack is empty.
     */
    private static volatile ThreadLocal<TraceContext> contextThreadLocal = new ThreadLocal<TraceContext>();
    private static volatile ThreadLocal<NullTrace> nullTraceThreadLocal = new ThreadLocal<NullTrace>();
    /**
     * SQL parameter values keyed by parameter index; a TreeMap keeps indexes in ascending order,
     * so fillSqlParam emits them in that order.
     */
    private static volatile ThreadLocal<TreeMap<Integer, List<String>>> sqlParamThreadLocal = new ThreadLocal<TreeMap<Integer, List<String>>>();
    private static volatile ThreadLocal<Map<String, String>> extMapThreadLocal = new ThreadLocal<Map<String, String>>();

    /**
     * Shared sampling counter for all threads; it starts at 1 and is read and incremented once per
     * undecided trace in handleSampleFlag.
     */
    private static AtomicInteger m_count = new AtomicInteger(1);
    /**
     * Static, so every TraceManager instance reads the same list, and each constructor call
     * rebuilds it from configuration.
     */
    private static List<Pattern> patterns = new ArrayList<Pattern>();

    public TraceManager() {
        resetFilters();
    }

    /**
     * Every trace operation checks this first; when tracing is off, calls return early, null, or
     * the thread's NullTrace.
     */
    @Override
    public boolean isActive() {
        return Log4xManager.isTraceEnabled();
    }

    /**
     * Lazily creates the thread's stack on first use; popTrace and peekTrace do the same and
     * return null for an empty stack instead of throwing.
     */
    private void pushTrace(Trace trace) {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
        }
        traceStackThreadLocal.get().push(trace);
    }

    private Trace popTrace() {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
            return null;
        }
        if (traceStackThreadLocal.get().isEmpty()) {
            return null;
        } else {
            return traceStackThreadLocal.get().pop();
        }
    }

    private Trace peekTrace() {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
            return null;
        }
        if (traceStackThreadLocal.get().isEmpty()) {
            return null;
        } else {
            return traceStackThreadLocal.get().peek();
        }
    }

    /**
     * getTrace does not push anything; a trace only becomes current, and a parent for later
     * getTrace calls, once it passes through here.
     */
    public void startTrace(Trace trace) {
        if (ignored(trace)) {
            return;
        }
        // The first such trace with a service name sets the context's service name, but only while
        // it is blank; flushTrace later uses that name as the caller of traces for which isDa() is
        // true.
        if (trace.isPs()) {
            if (Strings.isBlank(innerTraceContext().getServiceName())
                    && Strings.isNotBlank(trace.getServiceName())) {
                innerTraceContext().setServiceName(trace.getServiceName());
            }
        }
        // The start time set here is what flushTrace subtracts from the current time to get the
        // elapsed time.
        trace.tickTime();
        handleTraceId(trace);
        handleSampleFlag(trace);

        pushTrace(trace);
    }

    /**
     * Unlike innerTraceContext, this does not create a context; if the thread has none yet, the
     * name is dropped.
     */
    public void setContextServiceName(String serviceName) {
        TraceContext traceContext = contextThreadLocal.get();
        if (traceContext != null && Strings.isNotBlank(serviceName)) {
            traceContext.setServiceName(serviceName);
        }
    }

    /**
     * Only flushes when a trace is open, so calling finish with an empty stack is a no-op.
     */
    public void finishTrace(boolean isSuccess) {
        if (!isActive()) {
            return;
        }
        Trace trace = peekTrace();
        if (trace != null) {
            flushTrace(isSuccess);
        }
    }

    /**
     * The argument is only checked for null; the trace that is finished is whatever is on top of
     * the stack, so starts and finishes must be properly nested.
     */
    public <T extends Trace> void finishTrace(T customTrace, boolean isSuccess) {
        if (customTrace == null) {
            return; // couldn't create a custom trace
        }
        finishTrace(isSuccess);
    }

    /**
     * Pops the top trace whether or not it was sampled, so the stack shrinks on every finish even
     * for traces that are not sent.
     */
    private void flushTrace(boolean isSuccess) {
        if (!isActive()) {
            return;
        }

        Trace trace = popTrace();
        if (trace == null) {
            return;
        }

        // trace caller
        if (trace.isDa() && Strings.isBlank(trace.getCaller())
                && Strings.isNotBlank(innerTraceContext().getServiceName())) {
            trace.setCaller(innerTraceContext().getServiceName());
        }

        // Only flag 1 (sampled) is sent; -1 from handleSampleFlag or from an upstream context
        // string is popped and dropped.
        if (trace.getSampleFlag() == 1) {
            trace.setSuccess(isSuccess);
            // Elapsed milliseconds from the start time set in startTrace, narrowed to int; e.g. a
            // start at 1000 and a flush at 1250 give 250.
            trace.setElapsedTime((int) (SysDate.currentTime() - trace.getStartTime()));
            Logger.debug("Flush the trace: {}", trace);
            // The configured channel only fills a blank channel and never overrides one already
            // set on the trace.
            if (Strings.isBlank(trace.getChannel()) && Strings.isNotBlank(Log4xManager.config().getChannel())) {
                trace.setChannel(Log4xManager.config().getChannel());
            }
            sendTrace(trace);
        } else {
            Logger.debug("No need to flush the trace: {}", trace);
        }
    }

    /**
     * Sends at once with success true and no push, pop or sampling step, so the sample flag is not
     * consulted here.
     */
    public void logTrace(Trace trace) {
        // Note: Only work for those traces that used only once.
        if (ignored(trace)) {
            return;
        }
        if (trace.sameType("NullTrace")) { // ignore NullTrace
            return;
        }
        trace.tickTime();
        handleTraceId(trace);
        trace.setSuccess(true);
        sendTrace(trace);
        Logger.debug("Log a single trace: {}", trace);
    }

    private void handleTraceId(Trace trace) {
        if (trace != null && trace.isNew()) {
            Logger.trace("Handle traceId, do nothing.");
        }
    }

    /**
     * Flag 0 means undecided; 1 and -1 are final, so a flag inherited from a parent or an upstream
     * context is kept as is.
     */
    private void handleSampleFlag(Trace trace) {
        // 确认sample flag
        if (trace.getSampleFlag() == 0) {
            // Filters take priority over the ratio, so a matched trace is never sampled even when
            // the ratio is 1.
            if (matchFilter(trace)) {
                trace.setSampleFlag(-1);
                Logger.trace("Set sample flag to false, cause matched filter list");
                return;
            }
            // A ratio r between 0 and 1 samples one counter value in ceil(1/r); e.g. r = 0.3 gives
            // ceil(3.33) = 4, so counter values 4, 8, 12 and so on are sampled. The counter is
            // shared, so the spacing holds across all threads rather than per thread.
            float sampleRatio = Log4xManager.config().getSampleRatio();
            if (sampleRatio >= 1f) {
                trace.setSampleFlag(1);
                Logger.trace("Set sample flag to true, cause sampleRatio >= 1");
            } else if (sampleRatio > 0f) {
                // 按采样率进行采样
                if (m_count.getAndIncrement()
                        % (int) Math.ceil(1 / sampleRatio)
                        == 0) {
                    Logger.trace("Set sample flag to true, cause hits sample");
                    trace.setSampleFlag(1);
                } else {
                    Logger.trace("Set sample flag to false, cause not hits sample");
                    trace.setSampleFlag(-1);
                }
            } else { // sampleRatio <=0
                Logger.trace("Set sample flag to false, cause sampleRatio <= 0");
                trace.setSampleFlag(-1);
            }
        } else {
            Logger.trace("Not Set sample flag, cause current sample flag is: {}",
                         trace.getSampleFlag());
        }
    }

    /**
     * Each pattern is tried with find(), so a partial match is enough; the service name is matched
     * as given, but the SQL is trimmed and lower-cased first, so SQL filters must be written in
     * lower case to match.
     */
    private boolean matchFilter(Trace trace) {
        if (patterns.size() > 0) {
            for (Pattern p : patterns) {
                if (p.matcher(trace.getServiceName()).find()) {
                    Logger.trace("Filter matched by serviceName: [{}]", trace.getServiceName());
                    return true;
                }
                String sql = trace.getSql();
                if (Strings.isNotBlank(sql)) {
                    if (p.matcher(sql.trim().toLowerCase()).find()) {
                        Logger.trace("Filter matched by SQL: [{}]", sql);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sendTrace(Trace trace) {
        sendMessage(trace);
    }

    /**
     * 获取Trace。如果Tracing未启用，则返回NullTrace对象；否则：如果当前已经有Trace，则产生子Trace；
     * 否则产生一个新的Trace；
     *
     * @return Trace, or NullTrace
     */
    public Trace getTrace() {
        // The NullTrace is per thread and reused, so callers can call methods on the result
        // without a null check.
        if (!isActive()) {
            Logger.debug("Create a nullTrace, cause Tracing is disabled.");
            return getNullTrace();
        }

        // A sub-trace of the current top keeps the parent's trace id; with an empty stack, an
        // active upstream context turns the new trace into that context's child.
        Trace trace = peekTrace();
        if (trace != null) {
            trace = trace.createSubTrace();
            Logger.debug("Create a subTrace from parent: {}", trace);
        } else {
            trace = getNewTrace();
            TraceContext traceContext = innerTraceContext();
            if (traceContext.isActive()) {
                trace.convertToSubTrace(traceContext);
                Logger.debug("Create a subTrace from traceContext: {}", trace);
            } else {
                Logger.debug("Create a new trace: {}", trace);
            }
        }

        return trace;
    }

    /**
     * Needs a class with an accessible no-argument constructor; if instantiation fails, the error
     * is logged and null is returned, which finishTrace(T, boolean) then ignores.
     */
    public <T extends Trace> T getTrace(Class<T> tclass) {
        if (!isActive()) {
            return null;
        }

        T customTrace = null;
        try {
            customTrace = tclass.newInstance();
        } catch (InstantiationException e) {
            Logger.info(e);
        } catch (IllegalAccessException e) {
            Logger.info(e);
        }

        if (customTrace != null) {
            Trace trace = peekTrace();
            if (trace != null) {
                // The sub-trace is only a source of context, parent id, system code and the
                // opcode, bizcode and bizid extension values; the custom trace itself is returned,
                // marked as an Event call, and is not pushed.
                trace = trace.createSubTrace();
                customTrace.setTraceContext(trace.getTraceContext());
                customTrace.setParentId(trace.getParentId());
                customTrace.setCallType("Event");
                customTrace.setSysCode(trace.getSysCode());
                if (trace.getExtMap().get(TraceKey.EXT_OPCODE) != null) {
                    customTrace.setOpCode((String) trace.getExtMap().get(TraceKey.EXT_OPCODE));
                }
                if (trace.getExtMap().get(TraceKey.EXT_BIZCODE) != null) {
                    customTrace.setBizCode((String) trace.getExtMap().get(TraceKey.EXT_BIZCODE));
                }
                if (trace.getExtMap().get(TraceKey.EXT_BIZID) != null) {
                    customTrace.setBizId((String) trace.getExtMap().get(TraceKey.EXT_BIZID));
                }
                customTrace.growOld();
            } else {
                TraceContext traceContext = innerTraceContext();
                if (traceContext.isActive()) {
                    customTrace.convertToSubTrace(traceContext);
                }
            }
        }

        return customTrace;
    }

    /**
     * @return Trace, or NullTrace
     */
    public Trace getCurrentTrace() {
        if (!isActive()) {
            return getNullTrace();
        }

        // With an empty stack this returns the NullTrace rather than null, so callers test
        // isNull() instead.
        Trace trace = peekTrace();
        if (trace == null) {
            trace = getNullTrace();
        }
        Logger.trace("Get current trace: {}", trace);
        return trace;
    }

    /**
     * Before any trace is started, this falls back to the upstream context's trace id, so ids
     * received from upstream are still reported.
     */
    public String getTraceId() {
        Trace trace = getCurrentTrace();
        if (trace.isNull()) {
            return innerTraceContext().getTraceId();
        } else {
            return trace.getTraceId();
        }
    }

    /**
     * 从上游接收到的调用链路ContextString, 根据该信息初始化TraceContext.<br>
     *
     * @param contextString ContextString
     */
    public void resetTraceContext(String contextString) {
        // Clears all thread state first, so a fresh or failed context never mixes with traces left
        // over from earlier work on this thread.
        clear();
        TraceContext traceContext = new TraceContext();
        if (Strings.isNotBlank(contextString)) {

            String[] contextFields = Strings.splitPreserveAllTokens(contextString, "#");
            debugLogWithStack("Receive the log4x context is {} and split to {}", contextString, contextFields);

            // The current format has exactly nine '#' fields in this order: trace id, id, sample
            // flag, serial number, service name, center, channel, region, cluster. A sample flag
            // that is not numeric becomes -1, meaning not sampled.
            if (contextFields.length == 9) {
                Logger.info("Reset traceContext[{}]", contextString);
                traceContext.setTraceId(contextFields[0]);
                traceContext.setId(contextFields[1]);
                traceContext.setSampleFlag(
                        Strings.isNumeric(contextFields[2]) ? Integer.parseInt(contextFields[2]) : -1);
                traceContext.setSerialNo(contextFields[3]);
                traceContext.setServiceName(contextFields[4]);
                traceContext.setCenter(contextFields[5]);
                traceContext.setChannel(contextFields[6]);
                traceContext.setRegion(contextFields[7]);
                traceContext.setCluster(contextFields[8]);
                traceContext.setActive(true);

                // 仅在接受上游的Context时更新NullTrace的TraceId
                getNullTrace().setTraceId(traceContext.getTraceId());
            } else { // 兼容处理旧版本格式
                String oldFieldSeparator = ".";
                String[] oldContextFields = Strings.splitPreserveAllTokens(contextString, oldFieldSeparator);
                if (oldContextFields.length >= 3) {
                    Logger.info("Reset traceContext[{}] by old version format[2.3]", contextString);
                    traceContext.setTraceId(oldContextFields[0]);
                    traceContext.setId(oldContextFields[1]);
                    traceContext.setSampleFlag(
                            Strings.isNumeric(oldContextFields[2]) ? Integer.parseInt(oldContextFields[2]) : -1);
                    if (oldContextFields.length == 4) {
                        if (Strings.isNotBlank(oldContextFields[3])) {
                            traceContext.setSerialNo(oldContextFields[3]);
                        }
                    }
                } else {
                    // On too few fields, or on a blank string below, an empty context is still
                    // stored at the end, replacing any earlier one.
                    Logger.warn("Reset traceContext[{}] failed, because the field size is not enough.",
                            contextString);
                }
            }
        } else {
            Logger.info("Reset traceContext[{}] but failed because it's blank.", contextString);
        }
        contextThreadLocal.set(traceContext);
    }

    /**
     * @param traceContext TraceContext
     */
    public void resetTraceContext(TraceContext traceContext) {
        // The given context object is stored itself and marked active, so later changes made
        // through getTraceContext are seen by whoever passed it in.
        clear();
        if (traceContext != null) {
            traceContext.setActive(true);
            contextThreadLocal.set(traceContext);

            // 仅在接受上游的Context时更新NullTrace的TraceId
            getNullTrace().setTraceId(traceContext.getTraceId());
            Logger.info("Reset traceContext: {}", traceContext.toJsonString());
        } else {
            TraceContext tc = new TraceContext();
            contextThreadLocal.set(tc);
            Logger.info("Reset traceContext from new: {}", tc.toJsonString());
        }
    }

    /**
     * Lazily creates an empty context so callers never get null; an empty context from here leaves
     * getTrace building root traces.
     */
    private TraceContext innerTraceContext() {
        TraceContext traceContext = contextThreadLocal.get();
        if (traceContext == null) {
            traceContext = new TraceContext();
            contextThreadLocal.set(traceContext);
        }
        return traceContext;
    }

    /**
     * Returns the top trace's context when a trace is open, otherwise the thread's stored context;
     * when tracing is off it returns the NullTrace's context, so the result is never null.
     */
    public TraceContext getTraceContext() {
        if (!isActive()) {
            TraceContext traceContext = getNullTrace().getTraceContext();
            Logger.trace("Get null traceContext: {}", traceContext);
            debugLogWithStack("Get the log4x context is {} ", traceContext.toString());
            return traceContext;
        }

        Trace trace = peekTrace();
        if (trace != null) {
            TraceContext traceContext = trace.getTraceContext();
            Logger.trace("Get current traceContext: {}", traceContext);
            debugLogWithStack("Get the log4x context is {} ", traceContext.toString());
            return traceContext;
        }

        TraceContext traceContext = innerTraceContext();
        Logger.trace("Get traceContext: {}", traceContext);
        debugLogWithStack("Get the log4x context is {} ", traceContext.toString());
        return traceContext;
    }

    public String getTraceContextString() {
        return getTraceContext().toString();
    }

    private static Trace getNewTrace() {
        return new Trace();
    }

    /**
     * One NullTrace per thread; its trace id is copied from the context only when it is created,
     * and later only the resetTraceContext methods, which call setTraceId on it, change it.
     */
    private static NullTrace getNullTrace() {
        NullTrace nullTrace = nullTraceThreadLocal.get();
        if (nullTrace == null) {
            nullTrace = new NullTrace();
            if (contextThreadLocal.get() != null) {
                nullTrace.setTraceId(contextThreadLocal.get().getTraceId());
            }
            nullTraceThreadLocal.set(nullTrace);
        }
        return nullTrace;
    }

    /**
     * The stack object is emptied and kept, while the other per-thread values are removed and will
     * be recreated lazily.
     */
    public void clear() {
        if (contextThreadLocal.get() != null) {
            Logger.trace("Clear traceContext: {}", contextThreadLocal.get());
            contextThreadLocal.remove();
        }
        Stack<Trace> stack = traceStackThreadLocal.get();
        if (stack != null) {
            Logger.trace("Clear stackTrace, size: {}", stack.size());
            stack.clear();
        }
        nullTraceThreadLocal.remove();
        sqlParamThreadLocal.remove();
        extMapThreadLocal.remove();
    }

    /**
     * Replaces the shared list in place; an invalid expression makes Pattern.compile throw,
     * leaving only the filters compiled before it.
     */
    public void resetFilters() {
        patterns.clear();
        for (String filterExp : Log4xManager.config().getFilters()) {
            patterns.add(Pattern.compile(filterExp));
        }
    }

    /**
     * Repeated calls for the same index collect several values in order; e.g. (1,"a"), (2,"b"),
     * (1,"c") gives {1:[a,c], 2:[b]}.
     */
    public void addSqlParam(int arrayIndex, String value) {
        if (!Log4xManager.config().isSqlParamCollectEnabled()) {
            return;
        }

        if (sqlParamThreadLocal.get() == null) {
            sqlParamThreadLocal.set(new TreeMap<Integer, List<String>>());
        }
        TreeMap<Integer, List<String>> sqlParamMap = sqlParamThreadLocal.get();
        List<String> params;
        if (sqlParamMap.containsKey(arrayIndex)) {
            List<String> tmpList = sqlParamMap.get(arrayIndex);
            params = tmpList != null ? tmpList : new ArrayList<String>();
        } else {
            params = new ArrayList<String>();
        }
        params.add(value);
        sqlParamMap.put(arrayIndex, params);
    }

    /**
     * Continuing that example, the trace gets ["a|c", "b"]; the array is dense and ordered by
     * index, so a gap such as indexes 1 and 3 yields two entries, and the collected values are
     * removed afterwards.
     */
    public void fillSqlParam(Trace trace) {
        if (ignored(trace)) {
            return;
        }

        if (Log4xManager.config().isSqlParamCollectEnabled()) {
            if (sqlParamThreadLocal.get() == null) {
                return;
            }
            TreeMap<Integer, List<String>> sqlParamMap = sqlParamThreadLocal.get();

            String[] params = new String[sqlParamMap.size()];
            int index = 0;
            for (Map.Entry<Integer, List<String>> me : sqlParamMap.entrySet()) {
                List<String> paramList = me.getValue();
                if (paramList != null && paramList.size() > 0) {
                    params[index++] = Strings.join(paramList.iterator(), '|');
                } else {
                    params[index++] = "";
                }
            }
            trace.setSqlParam(params);

            clearSqlParam();
        }
    }

    public void clearSqlParam() {
        sqlParamThreadLocal.remove();
    }

    /**
     * The map is cleared only when it already holds more than 10 entries, so it can hold at most
     * 11; adding a new key to an 11-entry map leaves just that one key.
     */
    public void setExtParam(String key, String value) {
        if (extMapThreadLocal.get() == null) {
            extMapThreadLocal.set(new HashMap<String, String>());
        }
        Map<String, String> extMap = extMapThreadLocal.get();
        if (extMap.size() > 10) {
            Logger.warn("ExtMap contains too much values[size: {}], clear them all.", extMap.size());
            extMap.clear();
        }
        extMap.put(key, value);
    }

    /**
     * Reading removes the entry, so each value can be fetched only once, and a second call for the
     * same key returns null.
     */
    public String getExtParam(String key) {
        if (extMapThreadLocal.get() == null) {
            return null;
        }
        return extMapThreadLocal.get().remove(key);
    }

    private boolean ignored(Trace trace) {
        return !isActive() || trace == null;
    }

    /**
     * The debug-level check is done before formatting, so no message or stack text is built unless
     * the configured level is DEBUG.
     */
    private void debugLogWithStack(String contentFormat, Object... params) {
        if (!"DEBUG".equalsIgnoreCase(Log4xManager.config().getDebugLevel())) {
            return;
        }

        FormattingTuple ft = MessageFormatter.arrayFormat(contentFormat, params);
        doDebugLogging(ft.getMessage(), true);
    }

    private void debugLog(String contentFormat, Object... params) {
        if (!"DEBUG".equalsIgnoreCase(Log4xManager.config().getDebugLevel())) {
            return;
        }

        FormattingTuple ft = MessageFormatter.arrayFormat(contentFormat, params);
        doDebugLogging(ft.getMessage(), false);
    }

    /**
     * The content is written straight to the client rather than through sendMessage, so it does
     * not depend on isActive.
     */
    private void doDebugLogging(String contentStr, boolean doStack) {
        if (!"DEBUG".equalsIgnoreCase(Log4xManager.config().getDebugLevel())) {
            return;
        }

        Log m = new Log();
        m.setMsgType("Message");
        StringBuilder content = new StringBuilder("{\"host\":\"");
        content.append(RuntimeUtils.getHostIp()).append("\", \"server\":\"").append(
                RuntimeUtils.getCurrServerName());
        if (doStack) {
            content.append("\", \"stack\":\"");
            int depth = 0;
            // Frames are appended before the depth check, so at most 17 frames are written, the
            // first being the frame of getStackTrace itself.
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                // Frames are not JSON-escaped, and the "\n\t" separator is written as backslash
                // escape text rather than as real line breaks.
                content.append(e.toString() + "\\n\\t");
                if (depth++ > 15) {
                    break;
                }
            }
        }
        // Only the message is JSON-quoted, so quotes in it cannot break the closing of the content
        // string.
        content.append("\", \"message\":\"").append(JsonStringEncoder.getInstance().quoteAsString(contentStr)).append("\"}");

        m.setContent(content.toString());
        Log4xManager.client().writeLog(m);
    }
}
