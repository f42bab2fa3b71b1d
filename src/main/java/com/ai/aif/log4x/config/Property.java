/*
 * Holds an immutable name-value pair of any two types, printed as name=value; create builds the
 * String-to-String case.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.logging.tinylog.Logger;

/**
 * Property item to composite a key-value pair
 *
 * @param <K> name
 * @param <V> value
 */
public final class Property<K, V> {
    private final K name;
    private final V value;

    public Property(K name, V value) {
        this.name = name;
        this.value = value;
    }

    public K getName() {
        return this.name;
    }

    public V getValue() {
        return this.value;
    }

    public static Property<String, String> create(String name, String value) {
        // A null name is reported through Logger.error but not rejected here, so the pair is still
        // built with a null name.
        if (name == null) {
            Logger.error("Property name cannot be null");
        }
        return new Property<>(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
