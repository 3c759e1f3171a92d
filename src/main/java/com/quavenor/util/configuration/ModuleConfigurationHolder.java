/*
 * Static access point to the current configuration, delegating each call to a replaceable factory.
 */
package com.quavenor.util.configuration;

import org.apache.commons.configuration.Configuration;

public final class ModuleConfigurationHolder {
    /**
     * Defaults to the classpath-scanning factory until setFactory replaces it.
     */
    private static ModuleConfigurationFactory factory = new CascadingModuleConfigurationFactory();

    public static void setFactory(ModuleConfigurationFactory factory) {
        ModuleConfigurationHolder.factory = factory;
    }

    private ModuleConfigurationHolder() {
    }

    public static Configuration get() {
        return factory.getConfiguration();
    }
}
