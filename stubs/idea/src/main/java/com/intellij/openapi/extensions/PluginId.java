// Stand-in for the IDE's plug-in id.
package com.intellij.openapi.extensions;

public final class PluginId {

    private final String id;

    private PluginId(String id) {
        this.id = id;
    }

    /**
     * Each call makes a new instance with identity equality, unlike the IDE, which keeps one
     * instance per id string.
     */
    public static PluginId getId(String id) {
        return new PluginId(id);
    }

    public String getIdString() {
        return id;
    }
}
