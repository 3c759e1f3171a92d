/*
 * Chooses the user configuration directory: an environment variable first, then a system property
 * with the same name, then a fixed folder under user.home.
 */
package com.quavenor.util.configuration;

import java.io.File;

public class DefaultModuleConfigurationUserDirectory implements ModuleConfigurationUserDirectory {
    private static final String ALTERNATE_USER_HOME_ENV_VAR = "SUMO_USER_HOME";

    /**
     * When true, a missing directory named by the variable or property is created with its parents
     * instead of rejected.
     */
    private boolean createIfNotExists = false;

    public void setCreateIfNotExists(boolean createIfNotExists) {
        this.createIfNotExists = createIfNotExists;
    }

    @Override
    public File getDirectory() {
        // A set variable wins even if the property is also set. A missing path throws
        // IllegalArgumentException unless creation is on and mkdirs succeeds.
        String directory = System.getenv(ALTERNATE_USER_HOME_ENV_VAR);
        if (directory != null) {
            File result = new File(directory);
            if (!result.exists()) {
                if (!createIfNotExists) {
                    throw new IllegalArgumentException(String.format("Could not find %s=%s",
                            ALTERNATE_USER_HOME_ENV_VAR, directory));
                } else {
                    if (!result.mkdirs()) {
                        throw new IllegalArgumentException(String.format("Could not create %s=%s",
                                ALTERNATE_USER_HOME_ENV_VAR, directory));
                    }
                }
            }
            return result;
        }

        directory = System.getProperty(ALTERNATE_USER_HOME_ENV_VAR);
        if (directory != null) {
            File result = new File(directory);
            if (!result.exists()) {
                if (!createIfNotExists) {
                    throw new IllegalArgumentException(String.format("Could not find %s=%s",
                            ALTERNATE_USER_HOME_ENV_VAR, directory));
                } else {
                    if (!result.mkdirs()) {
                        throw new IllegalArgumentException(String.format("Could not create %s=%s",
                                ALTERNATE_USER_HOME_ENV_VAR, directory));
                    }
                }
            }
            return result;
        }

        // The fallback is returned without checking or creating it, so it may not exist.
        return new File(System.getProperty("user.home") + File.separator + ".sumo-props");
    }
}
