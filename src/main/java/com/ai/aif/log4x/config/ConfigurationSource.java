/*
 * Pairs a configuration's input stream with a location text that the factories write into their
 * log messages. The stream-only constructor copies the whole input into memory and labels it
 * "stream". The File and URL constructors keep the caller's stream as it is and label it with the
 * absolute path or the URL text.
 */
package com.ai.aif.log4x.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The text of a configuration and where it came from.
 */
public class ConfigurationSource {

    private final InputStream stream;

    private final String location;

    /**
     * Reads the stream whole, so that it may be closed by the caller.
     */
    public ConfigurationSource(InputStream stream) throws IOException {
        // The input is drained into a byte array, so the original can be closed at once. The whole
        // configuration is held in memory.
        this(new ByteArrayInputStream(toByteArray(stream)), "stream");
    }

    public ConfigurationSource(InputStream stream, File file) {
        // This stream is not read here, so the caller must keep it open until the configuration
        // has been parsed.
        this(stream, file.getAbsolutePath());
    }

    public ConfigurationSource(InputStream stream, URL url) {
        this(stream, url.toString());
    }

    private ConfigurationSource(InputStream stream, String location) {
        this.stream = stream;
        this.location = location;
    }

    public InputStream getInputStream() {
        return stream;
    }

    public String getLocation() {
        return location;
    }

    private static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Copies up to 4096 bytes per pass until read returns -1. The source stream is not closed
        // here.
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
