/*
 * Builds one composite configuration from per-module defaults files found on the classpath, with
 * override files named after each module layered over them. init scans jars for matching entry
 * names and directories for matching files, then probes a fixed list of module names as root
 * resources. Each module gets a small composite holding its override files first and its defaults
 * last, and these are stacked into the result. The result is cached under the instance lock until
 * the user directory is replaced.
 */
package com.quavenor.util.configuration;

import com.quavenor.util.Util;
import com.quavenor.util.log.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;

public final class CascadingModuleConfigurationFactory implements ModuleConfigurationFactory {
    /**
     * Module names probed in init as root-level resources, in addition to what the classpath scan
     * finds.
     */
    public static final String[] TRY_THESE_MODULES = {"avrox", "bill", "bill-client", "collector", "collector-interchange", "collector-util", "concierge", "config", "interchange", "katta_sumo", "meta", "nerv", "nervclient", "ops", "rats-runtime-gwt", "raw", "receiver", "search", "service", "spectra", "stream-language", "stream", "ui", "util", "web-util"};

    /**
     * Group 1 is the module name: the text after the last prefix-and-underscore, up to
     * .defaults.properties. The leading .* accepts any directories before it.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile(".*sumo\\_(.*)\\.defaults\\.properties");
    private static final String MODULE_PROPERTIES_FORMAT = "sumo_%s.defaults.properties";
    
    private ModuleConfigurationUserDirectory userHomeDirectory = new DefaultModuleConfigurationUserDirectory();
    /**
     * Cached result; null means init runs on the next getConfiguration call.
     */
    private Configuration config = null;


    public synchronized Configuration getConfiguration() {
        if (config == null) {
            init();
        }
        return config;
    }

    public synchronized void setUserHomeDirectory(ModuleConfigurationUserDirectory userHomeDirectory) {
        this.userHomeDirectory = userHomeDirectory;
        // Dropping the cache makes the next getConfiguration rebuild with the new directory.
        config = null;
    }
    
    
    private void init() {
        final ArrayList<String> resources = new ArrayList<String>();
        final ArrayList<String> files = new ArrayList<String>();

        final String classPath = System.getProperty("java.class.path");
        // A semicolon wins when present, since Windows class paths use it and their drive letters
        // contain colons; otherwise the colon is used.
        String sep = ":";
        if (classPath.contains(";")) {
            sep = ";";
        }
        String[] classpathEntries = classPath.split(sep);
        for (String pathEntry : classpathEntries) {
            Log.debug(CascadingModuleConfigurationFactory.class, "Looking for configurations in %s.", pathEntry);
            // Jar entries are collected by their name inside the jar and are later loaded as class
            // loader resources, not read from the jar directly.
            if (pathEntry.endsWith(".jar")) {
                try (final JarFile file = new JarFile(new File(pathEntry))) {
                    final Enumeration<JarEntry> entries = file.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.isDirectory()) {
                            continue;
                        }
                        final Matcher matcher = PATH_PATTERN.matcher(entry.getName());
                        if (matcher.matches()) {
                            resources.add(entry.getName());
                        }
                    }
                } catch (IOException e) {
                    Log.debug(CascadingModuleConfigurationFactory.class, e, "IOException reading %s", pathEntry);
                }
            } else {
                File dir = new File(pathEntry);
                if (!dir.isDirectory()) {
                    Log.warn(CascadingModuleConfigurationFactory.class, "Unknown CLASSPATH entry: %s%n", pathEntry);
                } else {
                    addMatchingFiles(dir, PATH_PATTERN, files, new HashSet<File>());
                }
            }
        }

        for (String module : TRY_THESE_MODULES) {
            String configName = String.format(MODULE_PROPERTIES_FORMAT, module);
            try {
                // getResourceAsStream returns null for a missing resource, so close throws and the
                // catch below skips that module. A stream that is found is closed at once, since
                // only its presence matters.
                CascadingModuleConfigurationFactory.class.getClassLoader().getResourceAsStream(configName).close();
                // Only names already collected from the jar scan are skipped, and only on an exact
                // match, so a jar entry under a subfolder counts as a different name.
                if (!resources.contains(configName)) {
                    resources.add(configName);
                    Log.info(CascadingModuleConfigurationFactory.class, "Found configuration file %s!", configName);
                }
            } catch (Exception e) {
                Util.noop();
            }
        }

        final List<File> configLocations = findPossibleConfigLocations(classpathEntries);

        // CompositeConfiguration answers a key from the first added configuration that has it.
        // Resource defaults, added next, therefore take precedence over directory files for shared
        // keys.
        final CompositeConfiguration config = new CompositeConfiguration();

        addConfigsFromResources(resources, configLocations, config);
        addConfigsFromFiles(files, configLocations, config);

        this.config = config;
        
        Iterator<String> it = config.getKeys();
        while (it.hasNext()) {
            String key = it.next();
            Log.debug(CascadingModuleConfigurationFactory.class, "  %s = %s", key, config.getString(key));
        }
    }

    private void addConfigsFromFiles(ArrayList<String> files, List<File> configLocations, CompositeConfiguration config) {
        for (String file : files) {
            final Matcher mat = PATH_PATTERN.matcher(file);
            if (!mat.matches()) {
                Log.error(CascadingModuleConfigurationFactory.class, "Name of %s does not match name pattern!", file);
                continue;
            }
            final String moduleName = mat.group(1);
            Log.info(CascadingModuleConfigurationFactory.class, "Reading configuration for module %s from %s", moduleName, file);
            try {
                final CompositeConfiguration moduleConfig = new CompositeConfiguration();
                // Override files go in before the defaults, so their values win within the module.
                addAdditionalConfigs(moduleConfig, moduleName, configLocations);

                final PropertiesConfiguration defaultProps = new PropertiesConfiguration(file);
                moduleConfig.addConfiguration(defaultProps);
                // Reached only after both loads succeed, so a file that fails to load leaves its
                // whole module out.
                config.addConfiguration(moduleConfig);
            } catch (ConfigurationException e) {
                Log.error(CascadingModuleConfigurationFactory.class, e, "Error loading configuration from %s", file);
            }
        }
    }

    private void addConfigsFromResources(ArrayList<String> resources, List<File> configLocations, CompositeConfiguration config) {
        for (String resource : resources) {
            try {
                final Matcher mat = PATH_PATTERN.matcher(resource);
                if (!mat.matches()) {
                    Log.error(CascadingModuleConfigurationFactory.class, "Name of %s does not match name pattern!", resource);
                    continue;
                }
                final String moduleName = mat.group(1);
                Log.info(CascadingModuleConfigurationFactory.class, "Reading configuration for module %s from %s", moduleName, resource);
                // The resource is copied to a temporary file and loaded from there; deleteOnExit
                // is a fallback in case the delete below fails.
                final InputStream in = CascadingModuleConfigurationFactory.class.getClassLoader().getResourceAsStream(resource);
                final File tmp = File.createTempFile("config", "properties");
                tmp.deleteOnExit();
                final FileOutputStream out = new FileOutputStream(tmp);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
                final CompositeConfiguration moduleConfig = new CompositeConfiguration();
                try {
                    // Unlike the file path, a load failure here still adds moduleConfig, keeping
                    // any override files loaded before the failure.
                    addAdditionalConfigs(moduleConfig, moduleName, configLocations);
                    final PropertiesConfiguration defaultProps = new PropertiesConfiguration(tmp);
                    moduleConfig.addConfiguration(defaultProps);
                } catch (ConfigurationException e) {
                    Log.error(CascadingModuleConfigurationFactory.class, e, "Error loading configuration from %s", tmp.getAbsolutePath());
                }
                if (!tmp.delete()) {
                    Log.warn(CascadingModuleConfigurationFactory.class, "Unable to remove %s", tmp.getAbsolutePath());
                }
                config.addConfiguration(moduleConfig);
            } catch (IOException e) {
                Log.error(CascadingModuleConfigurationFactory.class, e, "IOException processing resource %s", resource);
            }
        }
    }

    /**
     * Looks for <dir>/<module>.properties in each location in order; e.g. module util under
     * /opt/app/config gives /opt/app/config/util.properties, and earlier locations win. A parse
     * error is thrown to the caller and stops the remaining locations.
     */
    private void addAdditionalConfigs(CompositeConfiguration moduleConfig, String moduleName, List<File> configLocations) throws ConfigurationException {
        for (File dir : configLocations) {
            File configFile = new File(dir.getAbsolutePath() + File.separator + moduleName + ".properties");
            if (configFile.exists()) {
                Log.info(CascadingModuleConfigurationFactory.class, "  Found configuration file in %s", configFile.getAbsolutePath());
                moduleConfig.addConfiguration(new PropertiesConfiguration(configFile));
            }
        }
    }

    /**
     * Returns locations in priority order: the user directory, then config directories up to two
     * levels below the working directory, then config directories beside each jar's lib folder.
     * Each is kept only if it holds at least one .properties file.
     */
    private List<File> findPossibleConfigLocations(String[] classpathEntries) {
        final List<File> result = new ArrayList<File>();
        // The default implementation throws IllegalArgumentException when its configured directory
        // is missing, and that propagates out of getConfiguration.
        final File userConfig = userHomeDirectory.getDirectory();
        if (userConfig != null && containsConfigs(userConfig)) {
            result.add(userConfig);
        }

        final String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            // Depth 2 means children and grandchildren of the working directory are checked, e.g.
            // ./config or ./app/config, but not ./a/b/config.
            addConfigDirectories(new File(userDir), result, 2, 0);
        }

        Log.info(CascadingModuleConfigurationFactory.class, "Looking for configurations in the following locations: ");

        for (String entry : classpathEntries) {
            if (entry.endsWith(".jar") && entry.contains("/lib")) {
                // The last "lib" before the file name, so a jar named like "mylib.jar" is not cut.
                entry = entry.substring(0, entry.lastIndexOf("lib", entry.lastIndexOf('/')));
                // Example: /opt/app/lib/core.jar is cut to /opt/app/ and becomes /opt/app/config/.
                // File drops the trailing slash, so all jars in the same lib yield one equal File,
                // added once.
                entry = entry + "config/";
                final File file = new File(entry);
                if (containsConfigs(file) && !result.contains(file)) {
                    result.add(file);
                }
            }
        }

        for (File file : result) {
            Log.info(CascadingModuleConfigurationFactory.class, "  %s", file.getAbsolutePath());
        }

        return result;
    }

    /**
     * Recurses into every subdirectory until maxLevels. A folder named config that holds
     * properties files is recorded and not descended into; any other folder, including an empty
     * config, is searched further.
     */
    private void addConfigDirectories(File dir, List<File> dirs, int maxLevels, int currentLevel) {
        if (currentLevel >= maxLevels) {
            return;
        }
        if (dir == null) {
            return;
        }
        File[] subdirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // listFiles returns null for directories that cannot be read
        if (subdirs == null) {
            return;
        }
        for (File subdir : subdirs) {
            if (subdir.getName().equals("config") && containsConfigs(subdir)) {
                dirs.add(subdir);
            } else {
                addConfigDirectories(subdir, dirs, maxLevels, currentLevel + 1);
            }
        }
    }

    /**
     * Only regular files ending in .properties directly inside dir count; subfolders are not
     * searched.
     */
    private boolean containsConfigs(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".properties");
            }
        });
        return files != null && files.length > 0;
    }

    /**
     * Walks dir recursively, collecting absolute paths that match pattern. alreadySeen stops a
     * directory from being walked twice under the same path, and an unreadable directory (null
     * listing) is skipped.
     */
    private void addMatchingFiles(final File dir, Pattern pattern, final ArrayList<String> files, final Set<File> alreadySeen) {
        alreadySeen.add(dir);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                if (!alreadySeen.contains(file)) {
                    addMatchingFiles(file, pattern, files, alreadySeen);
                }
            } else {
                if (pattern.matcher(file.getAbsolutePath()).matches()) {
                    files.add(file.getAbsolutePath());
                }
            }
        }
    }
}
