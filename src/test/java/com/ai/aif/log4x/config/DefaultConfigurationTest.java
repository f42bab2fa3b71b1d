/*
 * Loads Log4xManager through a class loader that sees only the library's jar and its relocated
 * dependencies, so the test's log4x.yaml is out of reach. It checks that DefaultConfiguration is
 * then used, with tracing off, the console producer and a local buffer of 2000.
 */
package com.ai.aif.log4x.config;

import static org.junit.Assert.assertEquals;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.logging.tinylog.Logger;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class DefaultConfigurationTest {

    @Test
    public void withoutASettingsFileTheDefaultsApply() throws Exception {
        // log4x and its relocated dependencies, without the test classes and their log4x.yaml
        URL[] urls = {Log4xManager.class.getProtectionDomain().getCodeSource().getLocation(),
            Logger.class.getProtectionDomain().getCodeSource().getLocation()};
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // A null parent leaves only the bootstrap classes besides the given URLs, so this copy of
        // Log4xManager shares nothing with the one the test already loaded.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            // Loader.getResource also asks the context class loader, so that loader is swapped
            // too; otherwise it would still find the test's log4x.yaml.
            Thread.currentThread().setContextClassLoader(loader);
            // Classes from the other loader are distinct types, so the calls go through reflection
            // and the asserts compare class names instead of classes.
            Object config = loader.loadClass(Log4xManager.class.getName()).getMethod("config").invoke(null);
            assertEquals(DefaultConfiguration.class.getName(), config.getClass().getName());
            assertEquals(false, call(config, "isTraceEnabled"));
            assertEquals("console", call(config, "getProducerType"));
            assertEquals(2000, call(config, "getLocalBufferSize"));
        } finally {
            // Restoring the context loader keeps later tests from resolving resources through the
            // closed loader.
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
    }

    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        return m.invoke(target);
    }
}
