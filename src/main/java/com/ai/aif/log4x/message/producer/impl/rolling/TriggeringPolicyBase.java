package com.ai.aif.log4x.message.producer.impl.rolling;

import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;

import java.util.Date;

/**
 * Provides a default time-based implementation of the TriggeringPolicy interface.
 * Sub-classes can extend this class and override only the needed methods.
 */
public class TriggeringPolicyBase implements TriggeringPolicy {

    /**
     * The calendar used to compute the next rollover time.
     */
    protected RollingCalendar rc;

    protected Date dateOfElapsedPeriod = new Date();
    private Date dateInCurrentPeriod = new Date();

    private long nextCheck;

    TriggeringPolicyBase(RollingCalendar rc) {
        this.rc = rc;
        computeNextCheck();
    }

    private void computeNextCheck() {
        nextCheck = rc.getNextTriggeringDate(dateInCurrentPeriod).getTime();
    }

    public void setDateInCurrentPeriod(long now) {
        dateInCurrentPeriod.setTime(now);
    }

    public void setDateOfElapsedPeriod(long now) {
        dateOfElapsedPeriod.setTime(now);
    }

    @Override
    public boolean isTriggeringEvent(Message message) {
        long time = message.getMsgTime();
        if (time >= nextCheck) {
            setDateOfElapsedPeriod(dateInCurrentPeriod.getTime());
            Logger.debug("Elapsed period: {}", dateOfElapsedPeriod);
            setDateInCurrentPeriod(time);
            computeNextCheck();
            return true;
        }
        return false;
    }
}
