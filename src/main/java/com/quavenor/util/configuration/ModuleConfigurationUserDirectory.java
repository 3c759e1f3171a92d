/*
 * Supplies the directory checked first for per-module override files.
 */
package com.quavenor.util.configuration;

import java.io.File;

public interface ModuleConfigurationUserDirectory {
    File getDirectory();
}
