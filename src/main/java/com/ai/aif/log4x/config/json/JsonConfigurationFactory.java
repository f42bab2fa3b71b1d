/*
 * Reads log4x.json from the class path and leaves the walk of the parsed tree to
 * TreeConfigurationFactory.
 */
package com.ai.aif.log4x.config.json;

import com.ai.aif.log4x.config.TreeConfigurationFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the settings from log4x.json on the class path.
 */
public class JsonConfigurationFactory extends TreeConfigurationFactory {

    public static final String CONFIG_FILE = "log4x.json";

    @Override
    public String getConfigFile() {
        return CONFIG_FILE;
    }

    @Override
    protected Object parse(InputStream is) throws IOException {
        // Binding to Object.class makes Jackson return JSON objects as Maps, arrays as Lists and
        // plain values as scalars, the shapes the shared reader expects.
        return new ObjectMapper().readValue(is, Object.class);
    }
}
