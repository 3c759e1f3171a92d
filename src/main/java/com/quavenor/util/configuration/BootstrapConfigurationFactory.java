/*
 * Supplies the Commons Configuration used during bootstrap.
 */
package com.quavenor.util.configuration;

import org.apache.commons.configuration.Configuration;

public interface BootstrapConfigurationFactory {
    Configuration getConfiguration();
}
