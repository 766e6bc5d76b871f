package com.talnolio.javarebel.idea.plugin.settings;

/**
 * The plug-in's settings: the configured path of the agent's jar.
 */
public class JRebelSettingsComponent {

    private static final JRebelSettingsComponent INSTANCE = new JRebelSettingsComponent();

    private volatile String rebelPath = "";

    public static JRebelSettingsComponent getInstance() {
        return INSTANCE;
    }

    /**
     * Empty until the path is configured, never null.
     */
    public String getRebelPath() {
        return rebelPath;
    }

    public void setRebelPath(String rebelPath) {
        this.rebelPath = rebelPath == null ? "" : rebelPath;
    }
}
