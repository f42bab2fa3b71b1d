/*
 * Implements the client API by handing each live call to one of two managers created per instance.
 * Trace work, messages, SQL parameters, extension parameters and trace context all go to the
 * TraceManager, while only writeLog goes to the LogManager. The deprecated continueTrace,
 * flushTrace, _saveTrace and _saveTraceContext have empty bodies, so calls to them have no effect.
 * Both clearing methods reach the same manager call, and so do both context getters, so either
 * name gives identical behaviour.
 */
package com.ai.aif.log4x.client;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;
import com.ai.aif.log4x.message.manager.LogManager;
import com.ai.aif.log4x.message.manager.TraceManager;
import com.ai.aif.log4x.message.producer.AbstractProducer;

/**
 * Execution details are not expected to be called directly.
 */
public class BasicLog4xClient extends Log4xClient {

    /**
     * Built once in the constructor and never reassigned, so every trace call made through this
     * client reaches the same manager instance.
     */
    private TraceManager traceManager;
    /**
     * Used by writeLog only; sendMessage goes through traceManager instead.
     */
    private LogManager logManager;

    public BasicLog4xClient(){
        this.traceManager = new TraceManager();
        this.logManager = new LogManager();
    }

    /**
     * Start a trace
     * @param trace entity must inherited from {@link Trace}
     */
    @Override
    public void startTrace(Trace trace) {
        traceManager.startTrace(trace);
    }

    /**
     * Empty body: a trace passed here is neither started nor recorded.
     */
    @Override
    @Deprecated
    public void continueTrace(Trace trace,String contextString){

    }

    @Override
    @Deprecated
    public void flushTrace(boolean recordMetric) {

    }

    /**
     * End a trace
     */
    @Override
    public void finishTrace(boolean recordMetric) {
        traceManager.finishTrace(recordMetric);
    }

    /**
     * Record custom Trace
     * @param customTrace user custom trace
     */
    @Override
    public <T extends Trace> void finishTrace(T customTrace, boolean recordMetric) {
        // Passes the caller's own trace object along with the flag, unlike the one-argument
        // overload, which leaves the choice of trace to the manager.
        traceManager.finishTrace(customTrace, recordMetric);
    }

    /**
     * Log a trace
     * @param trace entity must inherited from {@link Trace}
     */
    @Override
    public void logTrace(Trace trace) {
        traceManager.logTrace(trace);
    }

    @Override
    public String getTraceId() {
        return traceManager.getTraceId();
    }

    @Override
    public Trace getTrace(){
        return traceManager.getTrace();
    }

    @Override
    public <T extends Trace> T getTrace(Class<T> tClass) {
        return traceManager.getTrace(tClass);
    }

    @Override
    public Trace getCurrentTrace() {
        return traceManager.getCurrentTrace();
    }

    /**
     * deprecated
     */
    @Override
    @Deprecated
    public void _saveTrace(Trace trace) {
    }

    /**
     * Send a log
     * @param log log entity
     */
    @Override
    public void writeLog(Log log) {
        logManager.sendLog(log);
    }

    @Override
    public void sendMessage(Message message) {
        traceManager.sendMessage(message);
    }

    /**
     * deprecated
     */
    @Override
    @Deprecated
    public void _saveTraceContext(String contextString) {
    }

    @Override
    public String getTraceContextString() {
        return traceManager.getTraceContextString();
    }

    /**
     * Returns the same value as getTraceContextString.
     */
    @Override
    public String getTraceContext() {
        return traceManager.getTraceContextString();
    }

    @Override
    public void resetTraceContext(String contextString) {
        traceManager.resetTraceContext(contextString);
    }

    @Override
    public void resetTraceContext(TraceContext traceContext) {
        traceManager.resetTraceContext(traceContext);
    }

    /**
     * deprecated
     */
    @Override
    @Deprecated
    public void removeAllThreadLocal() {
        // Same call as clearAllThreadLocal, so switching to that method changes nothing.
        traceManager.clear();
    }

    @Override
    public void clearAllThreadLocal() {
        traceManager.clear();
    }

    @Override
    public void addSqlParam(int index, String value) {
        traceManager.addSqlParam(index, value);
    }

    @Override
    public void fillSqlParam(Trace trace) {
        traceManager.fillSqlParam(trace);
    }

    @Override
    public void clearSqlParam() {
        traceManager.clearSqlParam();
    }

    @Override
    public void setExtParam(String key, String value) {
        traceManager.setExtParam(key, value);
    }

    @Override
    public String getExtParam(String key){
        return traceManager.getExtParam(key);
    }

    @Override
    public void resetConfig() {
        // resetProducer is a static call on AbstractProducer, so it acts at class level rather
        // than only on this client; the filters of this client's own trace manager are reset
        // afterwards.
        AbstractProducer.resetProducer();
        traceManager.resetFilters();
    }

    @Override
    public void setContextServiceName(String serviceName) {
        traceManager.setContextServiceName(serviceName);
    }
}
