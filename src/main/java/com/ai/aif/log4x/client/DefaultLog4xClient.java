/*
 * Gives a do-nothing client: every void method has an empty body and every getter returns a fixed
 * result, so code can call the API without checking whether tracing is set up. Only getTrace and
 * the two context-string getters touch any state, through a per-thread NullTrace that getNullTrace
 * creates on first use.
 */
package com.ai.aif.log4x.client;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.NullTrace;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;

/**
 * JavaAPI interface implementation class whose methods are empty implementations.
 * For the use of JavaAPI do not need to filter the case of definitions repeatedly
 */
public class DefaultLog4xClient extends Log4xClient {

    /**
     * Static, so all instances of this client share one slot per thread rather than one per
     * client.
     */
    private static volatile ThreadLocal<NullTrace> nullTraceThreadLocal = new ThreadLocal<>();

    public DefaultLog4xClient(){}

    @Override
    public void startTrace(Trace trace) {

    }

    @Override
    @Deprecated
    public void continueTrace(Trace trace,String contextString){

    }

    @Override
    @Deprecated
    public void flushTrace(boolean recordMetric){

    }

    @Override
    public void finishTrace(boolean recordMetric) {

    }

    @Override
    public <T extends Trace> void finishTrace(T customTrace, boolean recordMetric) {

    }

    @Override
    public void logTrace(Trace trace) {

    }

    @Override
    public String getTraceId(){
        // An empty string rather than null, so callers can use the id without a null check.
        return "";
    }

    @Override
    public Trace getTrace() {
        // Unlike getTrace(Class) and getCurrentTrace, which return null, this returns a non-null
        // NullTrace, so callers of the no-argument form can call methods on the result directly.
        return getNullTrace();
    }

    @Override
    public <T extends Trace> T getTrace(Class<T> tClass) {
        return null;
    }

    @Override
    public Trace getCurrentTrace() {
        return null;
    }

    @Override
    @Deprecated
    public void _saveTrace(Trace trace) {

    }

    @Override
    public void writeLog(Log log) {

    }

    @Override
    public void sendMessage(Message message) {

    }

    @Override
    @Deprecated
    public void _saveTraceContext(String contextString) {

    }

    @Override
    public String getTraceContext(){
        // Comes from the thread's NullTrace, the same source getTraceContextString uses.
        return getNullTrace().getTraceContextString();
    }

    @Override
    @Deprecated
    public void removeAllThreadLocal() {

    }

    @Override
    public void clearAllThreadLocal() {

    }

    @Override
    public void resetConfig() {

    }

    @Override
    public void setContextServiceName(String serviceName) {

    }

    @Override
    public void addSqlParam(int index, String value) {

    }

    @Override
    public void fillSqlParam(Trace trace) {

    }

    @Override
    public void clearSqlParam() {

    }

    @Override
    public void setExtParam(String key, String value) {

    }

    @Override
    public String getExtParam(String key) {
        // Null for every key, including keys passed to setExtParam, since that method stores
        // nothing.
        return null;
    }

    @Override
    public void resetTraceContext(String contextString) {

    }

    @Override
    public void resetTraceContext(TraceContext traceContext) {

    }

    @Override
    public String getTraceContextString() {
        return getNullTrace().getTraceContextString();
    }

    private static NullTrace getNullTrace(){
        NullTrace nullTrace = nullTraceThreadLocal.get();

        // The first call on a thread finds no value and stores a new NullTrace; later calls on
        // that thread return the same object.
        if(nullTrace == null){
            nullTrace = new NullTrace();
            nullTraceThreadLocal.set(nullTrace);
        }

        return nullTrace;
    }
}
