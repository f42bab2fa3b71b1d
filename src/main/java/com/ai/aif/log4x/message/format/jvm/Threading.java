/*
 * Builds per-category thread statistics for the JVM from the configured thread-name categories.
 * getThreading takes one snapshot through findThreads, tags each thread with every category whose
 * pattern matches its name, then has getThreadingByType count total, busy and waiting threads per
 * category. Only categories with at least one thread land in threadingMap. When a category's busy
 * share reaches the configured threshold, a full stack dump from getAllThreadInfo is attached to
 * it. The MXBean is shared by all calls.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.aif.log4x.util.Strings;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Threading {

    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

    protected String threadType;

    protected long totalThreads;

    protected long busyThreads;

    protected long waitThreads;

    /**
     * Stays empty unless this category's busy share reached the dump threshold.
     */
    protected String dumpInfo = "";

    protected Map<String, Threading> threadingMap = new HashMap<String, Threading>();


    private Threading() {
    }

    public static Threading getThreading() {

        Threading threading = new Threading();
        List<WrappedThreadInfo> wrappedThreadInfoList = findThreads();
        for (String threadTypeName : Log4xManager.config().getThreadGatheringCategory().keySet()) {
            Threading thread = getThreadingByType(threadTypeName, wrappedThreadInfoList);
            if (thread != null) {
                // The float cast keeps the fraction. For example, 8 busy of 10 total gives 0.8,
                // which triggers a dump with a threshold of 0.8 but not 0.9.
                if (thread.totalThreads > 0 && (float) thread.busyThreads / thread.totalThreads >= Log4xManager.config().getThreadDumpThreshold()) {
                    thread.dumpInfo = getAllThreadInfo();
                }
                threading.threadingMap.put(threadTypeName, thread);
            }
        }
        return threading;
    }

    private static String getAllThreadInfo() {

        StringBuilder buf = new StringBuilder();
        // This is a separate snapshot with unlimited stack depth, so its states can differ from
        // the counts it accompanies.
        ThreadInfo[] allThreadInfo = mxBean.getThreadInfo(mxBean.getAllThreadIds(), Integer.MAX_VALUE);
        for (ThreadInfo threadInfo : allThreadInfo) {
            // threads that ended after the id snapshot have no info
            if (threadInfo == null) {
                continue;
            }
            buf.append(Strings.dquote(threadInfo.getThreadName()));
            buf.append(" id=").append(threadInfo.getThreadId());
            buf.append(" state: ").append(threadInfo.getThreadState().name()).append(Strings.LINE_SEPARATOR);
            StackTraceElement[] stacks = threadInfo.getStackTrace();
            for (StackTraceElement stack : stacks) {
                buf.append('\t').append("at ").append(stack.getClassName()).append(".").append(stack.getMethodName());
                buf.append("(").append(stack.getFileName()).append(":").append(stack.getLineNumber()).append(")");
                buf.append(Strings.LINE_SEPARATOR);
            }
            buf.append(Strings.LINE_SEPARATOR);
        }
        return buf.toString();
    }

    /**
     * getThreadInfo without a depth returns no stack traces, which is enough for names and states.
     * If it throws, the empty array gives an empty list and every category is left out.
     */
    private static synchronized List<WrappedThreadInfo> findThreads() {

        ThreadInfo[] allThreadInfo = new ThreadInfo[0];
        try {
            allThreadInfo = mxBean.getThreadInfo(mxBean.getAllThreadIds());
        } catch (Exception e) {
        }
        List<WrappedThreadInfo> wrappedThreadInfoList = new ArrayList<WrappedThreadInfo>();
        for (ThreadInfo threadInfo : allThreadInfo) {
            if (threadInfo != null) {
                String threadName = threadInfo.getThreadName();
                // One thread can match several categories and then gets one wrapper per category,
                // so it is counted in each of them.
                for (Map.Entry<String, String> entry : Log4xManager.config().getThreadGatheringCategory().entrySet()) {
                    String threadType = entry.getKey();
                    if (matches(threadName, entry.getValue())) {
                        wrappedThreadInfoList.add(new WrappedThreadInfo(threadType, threadInfo));
                    }
                }
            }
        }
        return wrappedThreadInfoList;
    }

    private static boolean matches(final String value, final String pattern) {
        // The pattern is first tried as a literal substring. Only if that fails is it compiled as
        // a regex and searched anywhere in the name, and it is recompiled on each call.
        return value.contains(pattern) || Pattern.compile(pattern).matcher(value).find();
    }

    private static Threading getThreadingByType(String threadType, List<WrappedThreadInfo> wtiList) {

        int totalThreadNum = 0;
        int busyThreadNum = 0;
        int waitThreadNum = 0;
        boolean hasType = false;
        for (WrappedThreadInfo wti : wtiList) {
            if (Strings.equals(threadType, wti.threadType)) {
                hasType = true;
                totalThreadNum++;
                // NEW and TERMINATED threads are counted only in the total, so busy plus wait can
                // be less than total.
                switch (wti.threadInfo.getThreadState()) {
                    case RUNNABLE:
                    case BLOCKED:
                        busyThreadNum++;
                        break;
                    case WAITING:
                    case TIMED_WAITING:
                        waitThreadNum++;
                        break;
                }
            }
        }
        // Returning null leaves the category out of threadingMap rather than reporting zeros.
        if (!hasType) {
            return null;
        }
        Threading threading = new Threading();
        threading.threadType = threadType;
        threading.totalThreads = totalThreadNum;
        threading.busyThreads = busyThreadNum;
        threading.waitThreads = waitThreadNum;

        return threading;
    }

    @JsonProperty("name")
    public String getThreadType() {
        return threadType;
    }

    public void setThreadType(String threadType) {
        this.threadType = threadType;
    }

    @JsonProperty("total")
    public long getTotalThreads() {
        return totalThreads;
    }

    public void setTotalThreads(long totalThreads) {
        this.totalThreads = totalThreads;
    }

    @JsonProperty("busy")
    public long getBusyThreads() {
        return busyThreads;
    }

    public void setBusyThreads(long busyThreads) {
        this.busyThreads = busyThreads;
    }

    @JsonProperty("wait")
    public long getWaitThreads() {
        return waitThreads;
    }

    public void setWaitThreads(long waitThreads) {
        this.waitThreads = waitThreads;
    }

    /**
     * With no JsonProperty, this value is serialized under the getter-derived name "dumpInfo".
     */
    public String getDumpInfo() {
        return dumpInfo;
    }

    public void setDumpInfo(String dumpInfo) {
        this.dumpInfo = dumpInfo;
    }

    @JsonIgnore
    public Map<String, Threading> getThreadingMap() {
        return threadingMap;
    }

    /**
     * Pairs a category name with one matching thread's info. A thread appears once per matching
     * category.
     */
    private static class WrappedThreadInfo {
        String threadType;
        ThreadInfo threadInfo;

        WrappedThreadInfo(String threadType, ThreadInfo threadInfo) {
            this.threadType = threadType;
            this.threadInfo = threadInfo;
        }
    }
}
