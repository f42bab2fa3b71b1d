/*
 * Supplies a clock equal to the local time plus an offset learnt from an NTP server. tickTock
 * syncs once on the caller's thread and then, on its first call only, starts one daemon scheduler
 * that syncs again every five minutes with that first call's server and timeout. Later calls only
 * sync once more. The offset is a volatile static written by the sync thread and read by
 * currentTime. It starts at 0, so until a sync succeeds currentTime is the plain local clock.
 */
package com.ai.aif.log4x.common.datetime;

import com.ai.aif.log4x.common.thread.Log4xThreadFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * 系统时间：本机时钟加上与NTP服务器的时间偏差
 */
public final class SysDate {

    /**
     * 两次时间同步的间隔(分钟)
     */
    private static final long SYNC_INTERVAL_MINUTES = 5;

    /**
     * Milliseconds added to the local clock. A failed sync, or a reply without an offset, leaves
     * the last value in place.
     */
    private static volatile long offset = 0;

    private static ScheduledExecutorService scheduler;

    private SysDate() {
    }

    public static long currentTime() {
        // For example, a local time of 1,000,000 with an offset of -250 gives 999,750.
        return System.currentTimeMillis() + offset;
    }

    /**
     * 立即与NTP服务器同步一次，之后在后台线程中定时同步
     *
     * @param ntpServer host, or host:port
     * @param timeout   timeout of one request in milliseconds
     */
    public static synchronized void tickTock(final String ntpServer, final int timeout) {
        sync(ntpServer, timeout);
        // The method is synchronized and checks for null here, so at most one scheduler is
        // created. A later call with another server syncs with it once, but the schedule keeps the
        // first call's arguments.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(
                    Log4xThreadFactory.createDaemonThreadFactory("TimeSync"));
            // The first scheduled run comes one interval after this call, because the sync above
            // has just been done.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    sync(ntpServer, timeout);
                }
            }, SYNC_INTERVAL_MINUTES, SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES);
        }
    }

    private static void sync(String ntpServer, int timeout) {
        // "host:port" is split at the first colon, so "host:1234" gives the host "host" and port
        // 1234. A value without a colon uses the NTP client's default port.
        int colon = ntpServer.indexOf(':');
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(timeout);
        try {
            client.open();
            InetAddress host = InetAddress.getByName(colon < 0 ? ntpServer : ntpServer.substring(0, colon));
            // A port that is not a number makes parseInt throw NumberFormatException, which is
            // caught below as a RuntimeException.
            TimeInfo info = colon < 0 ? client.getTime(host)
                    : client.getTime(host, Integer.parseInt(ntpServer.substring(colon + 1)));
            info.computeDetails();
            // computeDetails can leave the offset null when the reply gives too little to compute
            // it. In that case the stored offset is kept.
            if (info.getOffset() != null) {
                offset = info.getOffset();
                Logger.info("Time synchronized with NTP server [{}], offset: {} ms", ntpServer, offset);
            }
        } catch (IOException | RuntimeException e) {
            // Failures are logged and not rethrown. A periodic task that threw would have its
            // later runs cancelled by the executor, so catching here keeps the schedule alive.
            Logger.warn("Time synchronization with NTP server [{}] failed: {}", ntpServer, e.getMessage());
        } finally {
            // Closes the UDP socket on success and on failure alike. A fresh client is opened on
            // every sync.
            client.close();
        }
    }
}
