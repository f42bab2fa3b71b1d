package com.ai.aif.log4x.config;

/**
 * 过滤匹配器
 *
 * @param <T> type of what is matched
 */
public interface Filter<T> {

    enum Result {
        ACCEPT, DENY
    }

    /**
     * Accepts everything.
     */
    Filter MATCHED = new Filter<Object>() {
        @Override
        public Result match(Object o) {
            return Result.ACCEPT;
        }
    };

    /**
     * Denies everything.
     */
    Filter MISMATCHED = new Filter<Object>() {
        @Override
        public Result match(Object o) {
            return Result.DENY;
        }
    };

    /**
     * MATCHED accepts and MISMATCHED denies any argument, null included, without looking at it.
     */
    Result match(T t);
}
