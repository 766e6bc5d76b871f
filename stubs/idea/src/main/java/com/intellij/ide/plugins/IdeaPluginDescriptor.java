// Stand-in for the IDE's plug-in descriptor.
package com.intellij.ide.plugins;

public interface IdeaPluginDescriptor {

    String getVersion();
}
