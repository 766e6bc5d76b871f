/*
 * Tests the IDE plug-in: its component start-up, and the Util helpers that locate the agent's
 * metadata folder and properties file and read a stats time from it. setUp points user.home at a
 * temporary folder, so lookups in the user folder and any file the helpers create stay inside it.
 * tearDown restores the property and clears the path on the shared settings singleton, which would
 * otherwise leak into later tests.
 */
package com.talnolio.javarebel.idea.plugin;

import static org.junit.Assert.*;

import com.intellij.openapi.application.ApplicationInfo;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachineManager;
import com.talnolio.javarebel.idea.plugin.debugger.JRebelIdeaDebuggerPlugin;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.jdi.util.Configuration;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String userHome;

    @Before
    public void setUp() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", userHome);
        JRebelSettingsComponent.getInstance().setRebelPath("");
    }

    @Test
    public void initComponentInstallsConfigurationAndWrapsVirtualMachineManager() {
        // Taken before initComponent, so its connectors can be compared with the wrapper's
        // afterwards.
        VirtualMachineManager original = Bootstrap.virtualMachineManager();
        JRebelIdeaDebuggerPlugin plugin = new JRebelIdeaDebuggerPlugin();
        plugin.initComponent();

        Configuration configuration = Configuration.getInstance();
        ApplicationInfo ide = ApplicationInfo.getInstance();
        // The identification is the IDE's version name, its build string and the plug-in label,
        // separated by spaces.
        assertEquals(ide.getVersionName() + " " + ide.getBuild().asString() + " JRebel plugin: 1.0", configuration.ideIdentification());
        assertTrue(configuration.mustResumeDebuggerThread() && configuration.pumpEvents());
        VirtualMachineManager wrapper = Bootstrap.virtualMachineManager();
        // After start-up, Bootstrap hands out a wrapper class nested in JRWrapper instead of the
        // original manager, yet it offers the same connectors.
        assertTrue(wrapper.getClass().getName().startsWith("com.talnolio.jdi.JRWrapper$"));
        assertEquals(original.allConnectors(), wrapper.allConnectors());
        assertEquals("JRebelIdeaDebuggerPlugin", plugin.getComponentName());
    }

    @Test
    public void findJRebelPropertiesLooksInUserFolderThenBesideJarThenCreates() throws Exception {
        // The jar itself is never created; only its path is configured.
        File jar = new File(temp.newFolder("agent"), "jrebel.jar");
        JRebelSettingsComponent.getInstance().setRebelPath(jar.getPath());
        // The metadata folder is the folder that holds the configured jar.
        assertEquals(jar.getParentFile(), Util.findJRebelMetadataDir());
        File conf = new File(temp.newFolder("agent", "conf"), "jrebel.properties");
        Files.write(conf.toPath(), "rebel.stats.time=7".getBytes());
        assertEquals(conf, Util.findJRebelProperties());
        // 7 is the value of rebel.stats.time in the conf file beside the jar.
        assertEquals(7, Util.getJRebelStatsTime());

        assertTrue(conf.delete());
        // With neither the user-folder file nor the beside-jar file present, a new file is created
        // in findJRebelPropertiesDir.
        File created = Util.findJRebelProperties();
        assertEquals(new File(Util.findJRebelPropertiesDir(), "jrebel.properties"), created);
        assertTrue(created.isFile());

        Files.write(conf.toPath(), "rebel.stats.time=7".getBytes());
        // The created file is still returned even though the beside-jar file exists again, so it
        // is checked first.
        assertEquals(created, Util.findJRebelProperties());
    }

    @Test
    public void getStatsTimeFallsBackTo146() throws Exception {
        File props = temp.newFile("jrebel.properties");
        // An empty file, an unparsable value, a missing file and a null file all give 146.
        assertEquals(146, Util.getStatsTime(props));
        Files.write(props.toPath(), "rebel.stats.time=soon".getBytes());
        assertEquals(146, Util.getStatsTime(props));
        assertEquals(146, Util.getStatsTime(new File(temp.getRoot(), "missing")));
        assertEquals(146, Util.getStatsTime(null));
    }

    @Test
    public void equalsIsNullSafe() {
        assertTrue(Util.equals(null, null));
        assertFalse(Util.equals(null, "a"));
        assertFalse(Util.equals("a", null));
        // Strings are compared by equals, not by identity, since new String gives a distinct
        // object.
        assertTrue(Util.equals("a", new String("a")));
    }
}
