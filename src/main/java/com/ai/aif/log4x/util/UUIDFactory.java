package com.ai.aif.log4x.util;

import java.util.UUID;

public final class UUIDFactory {

    private UUIDFactory() {
    }

    /**
     * @return a random UUID of 32 hex digits, without dashes.
     */
    public static String createUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
