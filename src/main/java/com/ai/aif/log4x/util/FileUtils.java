/*
 * Small file helpers: taking the last part of a path, renaming with RolloverFailure on failure,
 * and turning file URLs and URIs into File objects.
 */
package com.ai.aif.log4x.util;

import com.ai.aif.log4x.message.producer.impl.rolling.RolloverFailure;

import java.io.File;
import java.net.URI;
import java.net.URL;

public final class FileUtils {

    public static final String SEPARATOR = File.separator;

    private FileUtils() {
    }

    /**
     * @return the part of the path after its last slash or backslash.
     */
    public static String afterLastSlash(String path) {
        if (path == null) {
            return null;
        }
        // Both separators count on any OS. With neither present, pos is -1 and the whole string is
        // returned; "a/b\c.log" gives "c.log", and a trailing slash gives "".
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(pos + 1);
    }

    public static void rename(String from, String to) throws RolloverFailure {
        File src = new File(from);
        // A missing source gets its own message, apart from other rename failures.
        if (!src.exists()) {
            throw new RolloverFailure("File [" + from + "] does not exist.");
        }
        // renameTo reports failure only by returning false, and that result is turned into the
        // exception.
        if (!src.renameTo(new File(to))) {
            throw new RolloverFailure("Failed to rename [" + from + "] to [" + to + "].");
        }
    }

    public static boolean isFile(URL url) {
        // Safe with null; the protocol is compared ignoring case.
        return url != null && "file".equalsIgnoreCase(url.getProtocol());
    }

    public static File fileFromUri(URI uri) {
        // The File(URI) constructor throws IllegalArgumentException for a URI that is not an
        // absolute file URI.
        return new File(uri);
    }
}
