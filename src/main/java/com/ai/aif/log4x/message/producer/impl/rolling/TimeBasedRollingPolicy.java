package com.ai.aif.log4x.message.producer.impl.rolling;

import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.message.producer.impl.rolling.helper.ArchiveRemover;
import com.ai.aif.log4x.message.producer.impl.rolling.helper.CompressionMode;
import com.ai.aif.log4x.message.producer.impl.rolling.helper.Compressor;
import com.ai.aif.log4x.message.producer.impl.rolling.helper.TimeBasedArchiveRemover;
import com.ai.aif.log4x.util.FileUtils;
import com.ai.aif.log4x.util.Strings;

import java.util.Date;
import java.util.concurrent.Future;

/**
 * TimeBasedRollingPolicy rolls the active file of a {@link RollingFileProducer} over on a schedule given by the date pattern of its
 * PatternProcessor, optionally compressing the archived file and cleaning up old archives.
 */
public class TimeBasedRollingPolicy extends TriggeringPolicyBase implements RollingPolicy {

    /**
     * The patternProcessor.
     */
    private final PatternProcessor patternProcessor;

    /**
     * The compressor. May be null.
     */
    private Compressor compressor;

    /**
     * 异步压缩任务
     */
    Future<?> compressionFuture;

    /**
     * 异步清理任务
     */
    Future<?> cleanUpFuture;

    private ArchiveRemover archiveRemover;

    public TimeBasedRollingPolicy(PatternProcessor pp) {
        super(new RollingCalendar(pp.getDatePattern()));
        this.patternProcessor = pp;

        if (CompressionMode.NONE != pp.getCompressionMode()) {
            compressor = new Compressor(pp.getCompressionMode());
        }

        this.archiveRemover = new TimeBasedArchiveRemover(pp, rc);
    }

    @Override
    public CompressionMode getCompressionMode() {
        return patternProcessor.getCompressionMode();
    }

    /**
     * Returns the value of the computed elapsed period.
     */
    public String getElapsedPeriodFileNameWithoutCompressionSuffix() {
        return patternProcessor.getFileNameWithoutCompressionSuffix(dateOfElapsedPeriod);
    }

    /**
     * Rename the active file to the elapsed period's name, then compress it and clean up old archives.
     */
    @Override
    public void rollover(String activeFileName) throws RolloverFailure {
        String activeFileNameWithoutSuffix = Strings.substring(activeFileName, 0, activeFileName.length()
            - ".log".length());

        String targetFileName = activeFileNameWithoutSuffix + "."
            + getElapsedPeriodFileNameWithoutCompressionSuffix() + ".log";

        FileUtils.rename(activeFileName, targetFileName);

        String elapsedPeriodStem = FileUtils.afterLastSlash(targetFileName);

        if (compressor != null) {
            compressionFuture = compressor.asyncCompress(targetFileName, targetFileName, elapsedPeriodStem);
        }

        if (archiveRemover != null) {
            Date dateForCleaning = new Date(SysDate.currentTime());
            cleanUpFuture = archiveRemover.cleanAsynchronously(dateForCleaning);
        }
    }
}
