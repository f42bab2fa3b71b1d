package com.ai.aif.log4x;

import com.ai.aif.log4x.client.DefaultLog4xClient;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;
import com.ai.aif.log4x.message.manager.MetricManager;

/**
 * {@link Log4xClient} is designed to provide tracing methods for developers to use.
 * For JavaAPI users, you should do the final {@link #finishTrace(boolean)} operation yourself.
 */
public abstract class Log4xClient {

    private volatile static Log4xClient log4xClient = null;

    @Deprecated
    public static Log4xClient getInstance(){
        if(log4xClient == null){
            synchronized (Log4xClient.class){
                if(log4xClient == null){
                    log4xClient = new DefaultLog4xClient();
                }
            }
        }

        return log4xClient;
    }

    public abstract void startTrace(Trace trace);

    @Deprecated
    public abstract void continueTrace(Trace trace,String contextString);

    @Deprecated
    public abstract void flushTrace(boolean recordMetric);

    public abstract void finishTrace(boolean recordMetric);

    /**
     * Record custom Trace
     * @param customTrace user custom trace
     */
    public abstract <T extends Trace> void finishTrace(T customTrace, boolean recordMetric);

    public abstract void logTrace(Trace trace);

    /**
     * @return traceId in trace
     */
    public abstract String getTraceId();

    public abstract Trace getTrace();

    public abstract <T extends Trace> T getTrace(Class<T> tClass);

    /**
     * @return trace in starting process (not finished yet)
     */
    public abstract Trace getCurrentTrace();

    @Deprecated
    public abstract void _saveTrace(Trace trace);

    /**
     * Write custom Log
     * @param log custom log
     */
    public abstract void writeLog(Log log);

    /**
     * Send custom message
     */
    public abstract void sendMessage(Message message);

    @Deprecated
    public abstract void _saveTraceContext(String contextString);

    public abstract String getTraceContextString();

    public abstract String getTraceContext();

    /**
     * Reset thread TraceContext by given contextString.
     * No matter what it is.
     * @param contextString TraceContext in string type.
     */
    public abstract void resetTraceContext(String contextString);

    /**
     * Reset thread TraceContext.
     * No matter what it is.
     */
    public abstract void resetTraceContext(TraceContext traceContext);

    public abstract void clearAllThreadLocal();

    @Deprecated
    public abstract void removeAllThreadLocal();

    public abstract void addSqlParam(int index, String value);

    public abstract void fillSqlParam(Trace trace);

    public abstract void clearSqlParam();

    public abstract void setExtParam(String key, String value);

    public abstract String getExtParam(String key);

    public abstract void resetConfig();

    public abstract void setContextServiceName(String serviceName);

    void metricWorking(){
        MetricManager metricManager = new MetricManager();

        metricManager.working();
    }
}
