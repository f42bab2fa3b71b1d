/*
 * Deletes old rolled archives. For the given time, it walks the periods from maxHistory+1 back to
 * maxHistory+64 and asks the RollingCalendar for each period's date. PatternProcessor turns that
 * date into a file name, and any file by that name is deleted. The work runs on one static daemon
 * thread shared by every instance, so cleanups run one at a time and callers get a Future back.
 */
package com.ai.aif.log4x.message.producer.impl.rolling.helper;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.thread.Log4xThreadFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.producer.impl.rolling.PatternProcessor;
import com.ai.aif.log4x.message.producer.impl.rolling.RollingCalendar;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 删除早于maxHistory个周期的归档文件，归档文件名由 {@link PatternProcessor#getFullFileName(Date)} 得出
 */
public class TimeBasedArchiveRemover implements ArchiveRemover {

    /**
     * 每次清理时检查的超出maxHistory的周期数
     */
    private static final int PERIODS_TO_CHECK = 64;

    /**
     * Being a single thread, it runs cleanups in submission order; being a daemon thread, it does
     * not keep the JVM alive at shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            Log4xThreadFactory.createDaemonThreadFactory("ArchiveRemover"));

    private final PatternProcessor patternProcessor;
    private final RollingCalendar rc;

    public TimeBasedArchiveRemover(PatternProcessor patternProcessor, RollingCalendar rc) {
        this.patternProcessor = patternProcessor;
        this.rc = rc;
    }

    @Override
    public Future<?> cleanAsynchronously(final Date now) {
        return EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                clean(now);
            }
        });
    }

    private void clean(Date now) {
        // Read on each run, so a change to maxHistory applies from the next cleanup.
        int maxHistory = Log4xManager.config().getMaxHistory();
        // With maxHistory 7, i runs from 8 to 71. Archives up to 7 periods back are kept, and
        // anything older than 71 periods is never looked at.
        for (int i = maxHistory + 1; i <= maxHistory + PERIODS_TO_CHECK; i++) {
            File archive = new File(patternProcessor.getFullFileName(rc.getRelativePeriod(now, -i)));
            // A failed delete is silent; the file is simply looked at again on the next run.
            if (archive.exists() && archive.delete()) {
                Logger.info("Removed the archive [{}]", archive);
            }
        }
    }
}
