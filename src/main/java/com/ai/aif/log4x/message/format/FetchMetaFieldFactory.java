/*
 * Lazily builds one process-wide IFetchMetaFields and then hands the same object to every caller.
 * It uses the class named in the Log4xManager configuration, or falls back to the interface's
 * default.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Strings;

/**
 * 提取meta field的实现类的工厂，仅一份实例
 */
public class FetchMetaFieldFactory {

    /**
     * Volatile so that a thread passing the unlocked first check sees a fully published instance.
     */
    private static volatile IFetchMetaFields fetchMetaFields = null;
    private static final Object LOCKER = new Object();

    public static IFetchMetaFields getFetchMetaFieldsImpl() {

        if (fetchMetaFields == null) {

            synchronized (LOCKER) {

                // Rechecked inside the lock because another thread may have finished
                // initialization while this one waited.
                if (fetchMetaFields == null) {

                    IFetchMetaFields fetchMetaFieldTmp;
                    String fetchMetaFieldImplClassName = Log4xManager.config().fetchMetaFieldImplClass();

                    if (Strings.isNotBlank(fetchMetaFieldImplClassName)) {
                        try {
                            // Needs an accessible no-argument constructor. Any Exception thrown
                            // here falls back to the default below, including a ClassCastException
                            // when the class does not implement the interface.
                            fetchMetaFieldTmp = (IFetchMetaFields) Class.forName(fetchMetaFieldImplClassName).newInstance();
                        } catch (Exception ex) {
                            fetchMetaFieldTmp = IFetchMetaFields.DEFAULT_FETCH_META_FIELDS_IMPL;
                            Logger.error("instantiating fetchMetaFieldsImpl failed, will use DEFAULT_FETCH_META_FIELDS_IMPL.", ex);
                        }
                    } else {
                        fetchMetaFieldTmp = IFetchMetaFields.DEFAULT_FETCH_META_FIELDS_IMPL;
                    }
                    // Published only after the instance is chosen, so the shared field never holds
                    // a half-decided value.
                    fetchMetaFields = fetchMetaFieldTmp;
                }
            }
        }
        return fetchMetaFields;
    }
}
