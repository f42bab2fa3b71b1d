package com.ai.aif.log4x.message.producer.impl.rolling.helper;

import java.util.Date;
import java.util.concurrent.Future;

/**
 * Removes the archives that are past their history.
 */
public interface ArchiveRemover {

    Future<?> cleanAsynchronously(Date now);
}
