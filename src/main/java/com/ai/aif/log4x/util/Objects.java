package com.ai.aif.log4x.util;

public final class Objects {

    private Objects() {
    }

    /**
     * @return the value as a long, or defaultValue when it is neither a number nor a numeric string.
     */
    public static long toLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                // fall through to the default
            }
        }
        return defaultValue;
    }
}
