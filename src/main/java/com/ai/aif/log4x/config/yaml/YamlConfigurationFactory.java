/*
 * Reads log4x.yaml from the class path with SnakeYAML and leaves the walk of the parsed tree to
 * TreeConfigurationFactory. AmberConfigurationFactory reuses this parser for text it fetches
 * itself.
 */
package com.ai.aif.log4x.config.yaml;

import com.ai.aif.log4x.config.TreeConfigurationFactory;
import com.ai.aif.log4x.deps.org.yaml.snakeyaml.Yaml;

import java.io.InputStream;

/**
 * Reads the settings from log4x.yaml on the class path.
 */
public class YamlConfigurationFactory extends TreeConfigurationFactory {

    public static final String CONFIG_FILE = "log4x.yaml";

    @Override
    public String getConfigFile() {
        return CONFIG_FILE;
    }

    @Override
    protected Object parse(InputStream is) {
        // An empty document loads as null, which the reader treats as an empty root, so all
        // defaults apply.
        return new Yaml().load(is);
    }
}
