/*
 * Picks one process-wide configuration factory by trying Amber, then YAML, then JSON factories in
 * that order, and falls back to a built-in default when none is active. The chosen factory builds
 * its Configuration during selection, and getConfiguration then returns the stored config.
 * Reconfiguring rebuilds the config, then resets TypeMapper, then asks the client to reload its
 * config. Subclasses supply the activation check and the parsing from a ConfigurationSource.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.amber.AmberConfigurationFactory;
import com.ai.aif.log4x.config.json.JsonConfigurationFactory;
import com.ai.aif.log4x.config.yaml.YamlConfigurationFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.FileUtils;
import com.ai.aif.log4x.util.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ConfigurationFactory {

    /**
     * This is volatile so that the unlocked first check in getInstance sees a fully built factory.
     */
    private static volatile ConfigurationFactory configFactory = null;

    /**
     * Each subclass's createConfiguration assigns this; it stays null until that runs.
     */
    protected Configuration config;

    private static final Lock LOCK = new ReentrantLock();

    public static ConfigurationFactory getInstance() {

        if (configFactory == null) {
            LOCK.lock();
            try {
                if (configFactory == null) {
                    // Once found is true, the later probes are skipped, so the first active
                    // factory wins. For example, with both YAML and JSON active, YAML is used.
                    boolean found = false;
                    ConfigurationFactory tmpConfigFactory = null;
                    ConfigurationFactory factory = new AmberConfigurationFactory();

                    if (factory.isActive()) {
                        tmpConfigFactory = factory;
                        found = true;
                    }

                    if (!found) {

                        factory = new YamlConfigurationFactory();

                        if (factory.isActive()) {
                            tmpConfigFactory = factory;
                            found = true;
                        }
                    }

                    if (!found) {
                        factory = new JsonConfigurationFactory();
                        if (factory.isActive()) {
                            tmpConfigFactory = factory;
                            found = true;
                        }
                    }

                    if (!found) {
                        Logger.warn("No configuration file is found, default instead.");
                        tmpConfigFactory = new DefaultFactory();
                    }

                    Logger.info("Using configurationFactory [{}]", tmpConfigFactory);

                    // The config is built before the factory is published, so threads taking the
                    // unlocked path never get a factory whose config is still null.
                    tmpConfigFactory.createConfiguration();

                    configFactory = tmpConfigFactory;

                }
            } finally {
                // Unlocking in finally releases the lock even when a probe or createConfiguration
                // throws. configFactory then stays null, and the next call tries again.
                LOCK.unlock();
            }
        }

        return configFactory;
    }

    public Configuration getConfiguration(){
        return config;
    }

    protected abstract boolean isActive();

    public abstract String getConfigFile();

    protected abstract Configuration createConfiguration();

    /**
     * If reading the stream throws IOException, the error is logged and a null source is passed to
     * the subclass parser.
     */
    protected Configuration createConfiguration(final InputStream is){
        ConfigurationSource source = null;
        try {
            source = new ConfigurationSource(is);
        } catch (IOException ioe) {
            Logger.error(ioe);
        }
        return createConfiguration(source);
    }

    protected abstract Configuration createConfiguration(final ConfigurationSource source);

    /**
     * The new config is built first so that the TypeMapper reset and the client's resetConfig work
     * from fresh values.
     */
    public void reconfigure() {
        createConfiguration();
        TypeMapper.reset();
        Log4xManager.client().resetConfig();
    }

    public void reconfigure(final InputStream is) {
        createConfiguration(is);
        TypeMapper.reset();
        Log4xManager.client().resetConfig();
    }

    /**
     * Returns null when the resource is not found, when its stream cannot be opened, or when
     * openStream gives null. For file URLs the source also records the File. If the URI conversion
     * fails, it falls back to a URL-based source over the same stream.
     */
    protected ConfigurationSource getInputFromResource(final String resource, final ClassLoader loader) {
        final URL url = Loader.getResource(resource, loader);
        if (url == null) {
            return null;
        }

        final InputStream is;
        try {
            is = url.openStream();
        } catch (final IOException ioe) {
            Logger.error(ioe);
            return null;
        }
        if (is == null) {
            return null;
        }

        if (FileUtils.isFile(url)) {
            try {
                return new ConfigurationSource(is, FileUtils.fileFromUri(url.toURI()));
            } catch (URISyntaxException ex) {
                Logger.error(ex.getMessage());
            }
        }

        return new ConfigurationSource(is, url);
    }

    /**
     * Always reports itself active and has no config file. It ignores stream and source inputs and
     * builds a DefaultConfiguration. Its reconfigure does nothing, so the TypeMapper and client
     * resets are skipped too.
     */
    private static class DefaultFactory extends ConfigurationFactory {

        @Override
        protected boolean isActive() {
            return true;
        }

        @Override
        public String getConfigFile() {
            return null;
        }

        @Override
        public Configuration createConfiguration() {
            config = new DefaultConfiguration();

            Logger.info(config);

            return config;
        }

        @Override
        protected Configuration createConfiguration(InputStream is){
            return createConfiguration();
        }

        @Override
        protected Configuration createConfiguration(ConfigurationSource configurationSource){
            return createConfiguration();
        }

        @Override
        public void reconfigure() {
        }
    }
}
