/*
 * Reads a module's version details from a classpath properties file and extracts the project
 * version and abbreviated git hash, with UNKNOWN as the fallback. Both getters call
 * getVersionProperties, which reloads the resource on every call and returns empty Properties when
 * it is absent or unreadable.
 */
package com.quavenor.util.version;

import com.quavenor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utility code to read module version information packaged in
 * resources following the following naming convention:
 *
 * /<moduleName>_version.properties
 *
 * eg, class.getResourceAsStream("/" + moduleName + "_version.properties");
 */
public final class ModuleVersion
{
    public static final String UNKNOWN = "UNKNOWN";

    private ModuleVersion() { }

    public static String getModuleVersion(Class clazz, String moduleName) {
        Properties moduleVersion = getVersionProperties(clazz, moduleName);
        return moduleVersion.getProperty("project.version", UNKNOWN);
    }

    public static String getModuleGitHash(Class clazz, String moduleName) {
        Properties moduleVersion = getVersionProperties(clazz, moduleName);
        String version = moduleVersion.getProperty("git.commit.id.abbrev", UNKNOWN);

        // A placeholder left unreplaced in the resource is reported as UNKNOWN rather than
        // returned literally.
        return version.equals("${git.commit.id.abbrev}") ? UNKNOWN : version;
    }

    public static Properties getVersionProperties(Class clazz, String moduleName) {
        Properties props = new Properties();
        InputStream in = null;

        try {
            // The leading slash resolves from the classpath root, not the class's package; module
            // "core" gives "/core_version.properties".
            String resourceName = "/" + moduleName + "_version.properties";
            in = clazz.getResourceAsStream(resourceName);
            // A missing resource yields null, leaving props empty so callers get their defaults.
            if (in != null) {
                props.load(in);
            }
        }
        catch (IOException e) {
            Util.noop();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    Util.noop();
                }
            }
        }

        // Never null, even after a read failure.
        return props;
    }
}
