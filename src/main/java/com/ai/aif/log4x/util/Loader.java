package com.ai.aif.log4x.util;

import java.net.URL;

/**
 * Finds resources and classes through the class loaders that may hold them.
 */
public final class Loader {

    private Loader() {
    }

    /**
     * Looks for the resource in the given loader, then the thread's context loader, then log4x's own.
     *
     * @return the resource's URL, or null.
     */
    public static URL getResource(String resource, ClassLoader loader) {
        ClassLoader[] loaders = {loader, Thread.currentThread().getContextClassLoader(), Loader.class.getClassLoader()};
        for (ClassLoader cl : loaders) {
            if (cl != null) {
                URL url = cl.getResource(resource);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className, false, Loader.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
