package com.ai.aif.log4x.message.producer.impl.rolling;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 根据日期格式确定滚动周期(分钟、小时、天、周、月、年)，并计算各周期的起点
 */
public class RollingCalendar {

    /**
     * Ordered shortest first. computePeriod returns the first period whose next start formats
     * differently, so this order decides the period.
     */
    private static final int[] PERIODS = {Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH,
        Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

    /**
     * 滚动周期，Calendar的字段
     */
    private final int period;

    public RollingCalendar(String datePattern) {
        this.period = computePeriod(datePattern);
    }

    /**
     * The period is the shortest one whose next start the date pattern formats otherwise than its start; a day when
     * there is none.
     */
    private int computePeriod(String datePattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        // For "yyyy-MM-dd", one minute or one hour after the epoch formats the same, but one day
        // after differs, so the period is DAY_OF_MONTH.
        Date epoch = new GregorianCalendar(1970, Calendar.JANUARY, 1).getTime();
        for (int candidate : PERIODS) {
            if (!sdf.format(epoch).equals(sdf.format(getRelativePeriod(epoch, candidate, 1)))) {
                return candidate;
            }
        }
        // A pattern with no date or time fields formats every start alike, so rolling falls back
        // to daily.
        return Calendar.DAY_OF_MONTH;
    }

    public Date getNextTriggeringDate(Date now) {
        return getRelativePeriod(now, 1);
    }

    /**
     * @return the start of the period that lies the given number of periods after the one that holds now.
     */
    public Date getRelativePeriod(Date now, int periods) {
        return getRelativePeriod(now, period, periods);
    }

    private static Date getRelativePeriod(Date now, int period, int periods) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // The time is cut back to the start of its period before the add, so the result is always
        // a period boundary. For example, 10:37:12 with HOUR_OF_DAY and 1 gives 11:00:00.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        switch (period) {
            case Calendar.WEEK_OF_YEAR:
                // A week starts at midnight on the first weekday of the default locale's calendar.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                break;
            case Calendar.YEAR:
                // Each coarser case falls through so that every finer field is cleared as well.
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                // fall through
            case Calendar.MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // fall through
            case Calendar.DAY_OF_MONTH:
                cal.set(Calendar.HOUR_OF_DAY, 0);
                // fall through
            case Calendar.HOUR_OF_DAY:
                cal.set(Calendar.MINUTE, 0);
                break;
            default:
                break;
        }
        cal.add(period, periods);
        return cal.getTime();
    }
}
