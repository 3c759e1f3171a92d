package com.quavenor.util.configuration;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * A simple configuration factory that holds a Configuration object in memory.
 * Useful for tests and the like.
 */
public class InMemoryModuleConfigurationFactory implements ModuleConfigurationFactory {
    /**
     * Starts empty, with no backing file.
     */
    private PropertiesConfiguration configuration = new PropertiesConfiguration();

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Replaces the held instance, so later setProperty and clear calls act on the new one.
     */
    public void setConfiguration(PropertiesConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setProperty(String key, Object value) {
        this.configuration.setProperty(key, value);
    }

    public void clear() {
        this.configuration.clear();
    }
}
