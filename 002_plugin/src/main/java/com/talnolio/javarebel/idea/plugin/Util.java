/*
 * Locates and reads the jrebel.properties file. The lookup tries a ".jrebel" folder under the
 * user's home first, then a "conf" folder beside the path set in JRebelSettingsComponent, and
 * otherwise creates an empty file in the home folder. getJRebelStatsTime passes the result of that
 * lookup to getStatsTime, which parses rebel.stats.time with a fallback.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.diagnostic.Logger;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Util {

    private static final Logger log = Logger.getInstance("#com.talnolio.javarebel.idea.plugin.Util"); // NON-NLS

    /**
     * Only builds the path; the folder may not exist yet.
     */
    public static File findJRebelPropertiesDir() {
        String userHome = System.getProperty("user.home"); // NON-NLS
        return new File(userHome, ".jrebel");
    }

    /**
     * Gives null when the configured rebel path has no parent, e.g. a bare file name.
     */
    public static File findJRebelMetadataDir() {
        String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
        File jrebelPath = new File(rebelPath);

        return jrebelPath.getParentFile();
    }

    /**
     * mkdir creates only the last level and its result is ignored, so the returned folder may
     * still be missing.
     */
    public static File ensureJRebelPropertiesDir() {
        File rebelUserDir = findJRebelPropertiesDir();
        if (!rebelUserDir.exists()) {
            rebelUserDir.mkdir();
        }
        return rebelUserDir;
    }

    /**
     * Returns null only when the file is absent at both places and cannot be created or written.
     * An IOException during creation ends the same way.
     */
    public static File findJRebelProperties() {
        //first we try to find jrebel.properties in the user's .jrebel directory
        final File userJRebelDir = findJRebelPropertiesDir();
        final File userJRebelProps = new File(userJRebelDir, "jrebel.properties");
        if (userJRebelProps.exists()) {
            return userJRebelProps;
        }

        //second we try to find conf/jrebel.properties next to the configured JRebel jar
        final File jrebelFile = new File(JRebelSettingsComponent.getInstance().getRebelPath());
        final File jrebelDir = jrebelFile.getParentFile();
        final File confDir = new File(jrebelDir, "conf");
        final File jrebelProps = new File(confDir, "jrebel.properties");
        if (jrebelProps.exists()) {
            return jrebelProps;
        }

        //third as last resort we create jrebel.properties in the user's .jrebel directory
        ensureJRebelPropertiesDir();
        try {
            // createNewFile returns false if the file appeared after the exists check above.
            if (userJRebelProps.createNewFile() && userJRebelProps.canWrite()) {
                return userJRebelProps;
            }
        } catch (IOException e) {
        }
        return null;
    }

    public static int getJRebelStatsTime() {
        //read rebel.stats.time setting
        final File file = Util.findJRebelProperties();
        return Util.getStatsTime(file);
    }

    /**
     * Falls back to 146 when the file is null, missing or unreadable, or the value is not an
     * integer. An absent key yields 146 through the getProperty default. E.g.
     * "rebel.stats.time=30" gives 30, while "rebel.stats.time=abc" logs and gives 146.
     */
    public static int getStatsTime(final File file) {
        int statsTime = 146; //default
        final Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            props.load(fis);
            statsTime = Integer.parseInt(props.getProperty("rebel.stats.time", String.valueOf(statsTime))); // NON-NLS

        } catch (Exception e) {
            log.info("JRebel: Failed to read rebel.stats.time parameter from file: " + file);
        } finally {
            // Closes the stream on every path. A close failure is printed and does not change the
            // result.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return statsTime;
    }

    /**
     * Two nulls count as equal, and a null first argument is unequal to any non-null second.
     * Otherwise first.equals(second) decides.
     */
    public static boolean equals(Object first, Object second) {
        if (first == second) return true;

        if (first != null && first.equals(second)) {
            return true;
        }

        return false;

    }
}
