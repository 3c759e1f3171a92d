/*
 * Supplies the configuration object that module code reads settings from.
 */
package com.quavenor.util.configuration;

import org.apache.commons.configuration.Configuration;

public interface ModuleConfigurationFactory {
    Configuration getConfiguration();
}
