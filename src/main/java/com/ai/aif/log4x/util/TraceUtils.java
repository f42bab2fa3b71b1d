/*
 * Formats the current SysDate time as yyyy-MM-dd HH:mm:ss.SSS in the JVM's default time zone.
 */
package com.ai.aif.log4x.util;

import com.ai.aif.log4x.common.datetime.SysDate;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TraceUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private TraceUtils() {
    }

    /**
     * @return the current time, formatted as yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String getDateTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date(SysDate.currentTime()));
    }
}
