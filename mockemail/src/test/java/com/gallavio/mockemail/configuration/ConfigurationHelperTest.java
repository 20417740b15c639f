/*
 * Checks how ConfigurationHelper resolves its settings: the defaults when nothing is set, values
 * from either configuration file under the directory given by the GALLAVIO_HOME system property,
 * system properties overriding the file, non-numeric values falling back to the default, and the
 * server alias map. System properties are JVM-wide, so every test that sets one depends on
 * tearDown to clear it. The tests also rely on each getter reading the file and the properties
 * anew rather than caching them.
 */
package com.gallavio.mockemail.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.mockemail.MockServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationHelperTest {

    /**
     * A new empty directory for each test, removed afterwards, serves as the configuration home.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void tearDown() {
        // Without this, the home and the step set by one test would still apply in the next test
        // run in the same JVM.
        System.clearProperty(ConfigurationHelper.GALLAVIO_HOME);
        System.clearProperty(ConfigurationHelper.UID_STEP);
        System.clearProperty(ConfigurationHelper.AUTO_SENT);
    }

    /**
     * The home property is set only after the file is written, so the next getter call finds the
     * file.
     */
    private void writeConfiguration(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(home.getRoot(), path), text, StandardCharsets.ISO_8859_1);
        System.setProperty(ConfigurationHelper.GALLAVIO_HOME, home.getRoot().getPath());
    }

    /**
     * With no home property, the root directory falls back to the servers home the build sets, the
     * first UID and the step are both 1, and autosent is off.
     */
    @Test
    public void defaultsWithoutPropertyOrFile() throws Exception {
        assertEquals(MockServers.HOME, ConfigurationHelper.getRootDirectory());
        assertEquals(1, ConfigurationHelper.getFirstUid());
        assertEquals(1, ConfigurationHelper.getStep());
        assertFalse(ConfigurationHelper.isAutoSent());
    }

    @Test
    public void valuesFromTheConfigurationFileUnderGallavioHome() throws Exception {
        // The file sets the step to 5; setting the property to 7 afterwards changes the result, so
        // the property takes precedence over the file.
        writeConfiguration(ConfigurationHelper.CONFIGURATION_FILE,
                ConfigurationHelper.UID_STEP + "=5\n" + ConfigurationHelper.AUTO_SENT + "=true\n");
        assertEquals(5, ConfigurationHelper.getStep());
        assertTrue(ConfigurationHelper.isAutoSent());
        // the system property wins over the file
        System.setProperty(ConfigurationHelper.UID_STEP, "7");
        assertEquals(7, ConfigurationHelper.getStep());
    }

    @Test
    public void sdkConfigurationFileAndBadNumbers() throws Exception {
        // The SDK file name is read as well. The property "many" gives 1, not the file's 3: an
        // unparsable property yields the default instead of falling through to the file.
        writeConfiguration(ConfigurationHelper.SDK_CONFIGURATION_FILE, ConfigurationHelper.UID_STEP + "=3\n");
        assertEquals(3, ConfigurationHelper.getStep());
        System.setProperty(ConfigurationHelper.UID_STEP, "many");
        assertEquals(1, ConfigurationHelper.getStep());
    }

    @Test
    public void serverAliases() {
        // Both session host names and the directory name itself map to mockserver, and otherserver
        // maps to itself, so a server directory is also its own alias; the size of 4 means the
        // fixture holds no other entries.
        Map<String, String> aliases = ConfigurationHelper.loadServerAliases();
        assertEquals("mockserver", aliases.get("mock.test"));
        assertEquals("mockserver", aliases.get("mail.mock.test"));
        assertEquals("mockserver", aliases.get("mockserver"));
        assertEquals("otherserver", aliases.get("otherserver"));
        assertEquals(4, aliases.size());
    }
}
