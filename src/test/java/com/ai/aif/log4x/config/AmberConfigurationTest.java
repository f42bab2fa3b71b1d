/*
 * Writes a temporary YAML file, points the amber.config.log4x system property at it, and checks
 * two things: that the factory chosen is AmberConfigurationFactory, and that Log4xManager.config
 * returns the values from that file rather than from the class path's log4x.yaml.
 */
package com.ai.aif.log4x.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.amber.AmberConfigurationFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AmberConfigurationTest {

    @Test
    public void amberWinsOverTheFilesOnTheClassPath() throws Exception {
        File conf = File.createTempFile("amber", ".yaml");
        conf.deleteOnExit();
        Files.write(conf.toPath(), "sysCode: AMBER\nproducerType: file\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("amber.config.log4x", conf.getPath());

        // The property is set above, before getInstance is first called here to pick the factory.
        assertTrue(ConfigurationFactory.getInstance() instanceof AmberConfigurationFactory);
        assertEquals("AMBER", Log4xManager.config().getSysCode());
        assertEquals("file", Log4xManager.config().getProducerType());
    }
}
