package com.ai.aif.log4x.message.producer.impl.rolling;

import com.ai.aif.log4x.message.format.Message;

/**
 * A TriggeringPolicy informs a {@link RollingFileProducer} when it is time to activate the rollover procedure.
 * 
 * @see TimeBasedRollingPolicy
 */
public interface TriggeringPolicy {
    /**
     * Is rollover required?
     */
    boolean isTriggeringEvent(Message message);
}
