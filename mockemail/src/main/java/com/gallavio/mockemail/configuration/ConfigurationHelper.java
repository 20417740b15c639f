package com.gallavio.mockemail.configuration;

import com.gallavio.mockemail.domain.FileSystemProtocol;
import com.gallavio.mockemail.domain.MailServer;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Contains methods to load configuration values.
 *
 */
public class ConfigurationHelper {

    private static final Logger                 log                             = Logger.getLogger(ConfigurationHelper.class);

    /**
     * Set once, by the first configuration file read. It is tested without a lock here and tested
     * again under the lock in loadLog4jConfiguration.
     */
    private static boolean log4jConfigurationLoaded = false;
    public static final String GALLAVIO_HOME     = "gallavio.home";
    public static final String GALLAVIO_HOME_ENV = "GALLAVIO_HOME";
    private static final String PROPERTY_FOUND_MSG = "Property [{0}] has been loaded from [{1}].";

    /// Configuration files name
    public static final String CONFIGURATION_FILE = "config/mock-javamail-provider.properties";
    public static final String SDK_CONFIGURATION_FILE = "tools/sdk/config/mock-javamail-provider.properties";

    public static final String DATA_FILE = "data.properties";

    /// Attributes values
    public final static String SERVERS_HOME_VALUE      = "src/test/resources/servers";

    public final static String SERVERS_HOME = "com.gallavio.mockemail.servers.home";
    public static final String UID_FIRST_VALUE = "com.gallavio.mockemail.uid.start";
    public static final String UID_STEP = "com.gallavio.mockemail.uid.step";
    public static final String AUTO_SENT = "com.gallavio.mockemail.autosent";

    /**
     * Returns the root directory path, where all subdirectories related to
     * mocked servers are located.
     *
     * @return the root directory.
     */
    public static File getRootDirectory() throws Exception {
        // A relative value, such as the default, is resolved against the process working
        // directory.
        String rootDirectoryName = loadProperty(SERVERS_HOME, SERVERS_HOME_VALUE);

        File rootDirectory = new File(rootDirectoryName);

        if (FileSystemProtocol.checkDirectory(rootDirectory)) {
            return rootDirectory;
        }

        throw new Exception("The directory specified as root directory for the "
                            + "mock javamail provider ["
                            + rootDirectoryName + "] is not valid.");
    }

    public static boolean isAutoSent() {
        // Only the exact lowercase "true" enables auto-send. "TRUE", "yes" or a null result all
        // count as false.
        String autoSent = loadProperty(AUTO_SENT, "false");
        return "true".equals(autoSent);
    }

    public static long getFirstUid() {
        // A missing, empty or non-numeric value falls back to 1.
        return getLong(loadProperty(UID_FIRST_VALUE, null), 1);
    }

    public static long getStep() {
        return getLong(loadProperty(UID_STEP, null), 1);
    }

    public static Map<String, String> loadServerAliases() {
        File root = null;

        try {
            root = getRootDirectory();
        } catch (Exception ex) {
            log.error("An error occurred while loading server aliases.", ex);
            // Returns null, not an empty map, when the root cannot be resolved, so callers must
            // handle null.
            return null;
        }

        if (FileSystemProtocol.checkDirectory(root)) {
            File[] servers = root.listFiles(FileSystemProtocol.DIRECTORY_FILTER);
            Map<String, String> serversMap = new HashMap<String, String>();
            for (File serverDir : servers) {
                if (FileSystemProtocol.checkDirectory(serverDir)) {
                    String serverName = serverDir.getName();
                    String[] serverAliases = null;
                    try {
                        serverAliases = MailServer.loadServerAliases(serverDir);
                    } catch (Exception ex) {
                        log.error("An error occurred while retrieving aliases for"
                                  + " directory [" + serverName + "],"
                                  + " skipping server.", ex);
                        // A server whose aliases cannot be read is left out entirely, including
                        // its own name.
                        continue;
                    }
                    // Each server name maps to itself so it can be looked up directly. If an alias
                    // repeats another key, the last put wins, and listFiles order is unspecified.
                    serversMap.put(serverName, serverName);
                    if (serverAliases != null) {
                        for (String alias : serverAliases) {
                            serversMap.put(alias, serverName);
                        }
                    }
                }

            }

            return serversMap;
        }
        return null;
    }

    /**
     * Make a safe conversion of a long number, if the convertion fails, it will
     * returns the default value.
     *
     * @param longValue string containing a long value.
     * @param defaultValue default value to be returned, if the convertion fail.
     *
     * @return the converted value or default value, in case of failure during
     *         number conversion.
     */
    private static long getLong(String longValue, long defaultValue) {
        if (longValue != null && longValue.length() > 0) {
            try {
                return Long.parseLong(longValue);
            } catch (NumberFormatException nfe) {
                log.warn("An error occurred while accessing property [" + longValue + "].", nfe);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Check if the GALLAVIO_HOME parameter is defined as system property or
     * as environment variable.
     *
     * @return true if GALLAVIO_HOME parameter has been defined.
     */
    protected static boolean isGallavioHomeDefined() {
        // The system property counts as defined once its key exists, even with an empty value.
        return System.getProperties().containsKey(GALLAVIO_HOME)
                                  ||
               System.getenv(GALLAVIO_HOME_ENV) != null;
    }

    /**
     * Try to load the property value from different locations:
     *  - it's a system property
     *  - the configuration file contains the value
     *  - the default value
     *
     * @param propertyKey the property key.
     * @param defaultValue default value, if there is no otherway to retrieve
     *        the property value.
     *
     * @return the property value.
     */
    protected static String loadProperty(String propertyKey, String defaultValue) {

        // Lookup order is system property, then configuration file under the home directory, then
        // defaultValue.
        if (System.getProperties().containsKey(propertyKey)) {
            String propertyValue = System.getProperty(propertyKey);

            // A present but empty system property skips the configuration file because of the
            // else-if, and returns defaultValue.
            if (propertyValue != null && propertyValue.length() > 0) {
                log.info("Property [" + propertyKey + "] is loaded by system properties.");
                return propertyValue;
            }
        } else if (isGallavioHomeDefined()) {
            // The system property wins over the environment variable when both are set.
            String gallavioHomeName = System.getProperty(GALLAVIO_HOME);
            if (gallavioHomeName == null) {
                gallavioHomeName = System.getenv(GALLAVIO_HOME_ENV);
            }
            File gallavioHome = new File(gallavioHomeName);
            log.debug("Gallavio home is [" + gallavioHomeName + "].");

            if (FileSystemProtocol.checkDirectory(gallavioHome)) {
                String propertyValue = null;
                try {
                    propertyValue = loadPropertyFromConfigurationFiles(gallavioHome, propertyKey);
                } catch (IOException ex) {
                    log.error("An error occurred loading configuration files"
                                  + " from [" + gallavioHomeName + "].", ex);
                    // On a read failure the default value is used.
                    return defaultValue;
                }

                if (propertyValue != null) {
                    return propertyValue;
                }
            }
        } // if (isGallavioHomeDefined)

        return defaultValue;
    }

    /**
     * Load the property value from the configuration file.
     *
     * @param directory directory where to search for the file.
     * @param propertyKey property name to retrieve
     *
     * @return the properly value. null is returned in case the configuration
     *         file is not found or the property is not configured inside the
     *         file.
     *
     * @throws java.io.IOException
     */
    protected static String loadPropertyFromConfigurationFiles(File directory,
                                                               String propertyKey)
                                                        throws IOException {

        // The config path is tried first and the SDK path only if it is missing. Only one file is
        // ever read; values are not merged.
        File configurationFile = new File(directory, CONFIGURATION_FILE);
        if (!FileSystemProtocol.checkFile(configurationFile)) {
            configurationFile = new File(directory, ConfigurationHelper.SDK_CONFIGURATION_FILE);
            if (!FileSystemProtocol.checkFile(configurationFile)) {
                return null;
            }
        }

        Properties properties = FileSystemProtocol.loadProperties(configurationFile, null);

        // log4j is configured from whichever file is read first, whatever key was requested.
        if (!log4jConfigurationLoaded) {
            loadLog4jConfiguration(properties);
        }

        // A null Properties object is treated as the key being absent.
        if (properties != null && properties.containsKey(propertyKey)) {
            log.info(MessageFormat.format(PROPERTY_FOUND_MSG,
                                          propertyKey,
                                          configurationFile.getAbsolutePath()));
            return properties.getProperty(propertyKey);
        }
        return null;
    }

    private synchronized static void loadLog4jConfiguration(Properties properties) {
        // Rechecked under the lock so two threads cannot both configure log4j.
        if (!log4jConfigurationLoaded) {
            PropertyConfigurator.configure(properties);
            log4jConfigurationLoaded = true;
        }
    }
}
