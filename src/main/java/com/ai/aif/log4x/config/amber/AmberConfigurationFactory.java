package com.ai.aif.log4x.config.amber;

import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.yaml.YamlConfigurationFactory;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.Loader;
import com.ai.aif.log4x.util.Strings;
import com.ai.amber.client.AmberClient;

import java.io.ByteArrayInputStream;

/**
 * Reads the settings, in the layout of log4x.yaml, from the Amber configuration centre when its client is on the
 * class path and serves them.
 */
public class AmberConfigurationFactory extends YamlConfigurationFactory {

    public static final String CONFIG_NAME = "log4x";

    private static final String AMBER_CLIENT_CLASS = "com.ai.amber.client.AmberClient";

    @Override
    protected boolean isActive() {
        return Loader.isClassAvailable(AMBER_CLIENT_CLASS) && Strings.isNotBlank(AmberClient.getConfig(CONFIG_NAME));
    }

    @Override
    public String getConfigFile() {
        return CONFIG_NAME;
    }

    @Override
    protected Configuration createConfiguration() {
        String text = AmberClient.getConfig(CONFIG_NAME);
        return createConfiguration(new ByteArrayInputStream((text == null ? "" : text).getBytes(Charsets.UTF_8)));
    }
}
