package com.ai.aif.log4x.message.producer.impl.rolling;

import com.ai.aif.log4x.message.producer.impl.rolling.helper.CompressionMode;

/**
 * RollingPolicy interface specifies the action that a {@link RollingFileProducer} must take during rollover. Within this framework, {@link
 * TriggeringPolicy} and RollingPolicy are separate concerns (even though TimeBasedRollingPolicy classifies as both a triggering policy and
 * a rolling policy.)
 * 
 *  @see TriggeringPolicy
 */
public interface RollingPolicy {
    /**
     * Roll over the given active file.
     */
    void rollover(String currentActiveFile) throws RolloverFailure;

    /**
     * Get the compression mode, i.e. the type sufix that determine if and how the active file is to be compressed.
     * 
     * @return Compression sufix
     */
    CompressionMode getCompressionMode();

}
