// Stand-in for the client of Amber, the maker's configuration centre: see the class comment and the README.
package com.ai.amber.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the client of Amber, the maker's configuration centre, which is not to be had here.
 * It serves each configuration as the text of the file that the system property {@code amber.config.<name>} names.
 */
public final class AmberClient {

    public static final String PROPERTY_PREFIX = "amber.config.";

    private AmberClient() {
    }

    /**
     * @return the configuration's text, or null when the centre does not serve it.
     */
    public static String getConfig(String name) {
        String file = System.getProperty(PROPERTY_PREFIX + name);
        if (file == null) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
