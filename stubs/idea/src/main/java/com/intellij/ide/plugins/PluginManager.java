// Stand-in for the IDE's plug-in manager: answers from the plug-in descriptors
// (META-INF/plugin.xml) found on the class path.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class PluginManager {

    /** The descriptor whose id is the given one; null when no plugin.xml has it. */
    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        try {
            Enumeration<URL> descriptors = PluginManager.class.getClassLoader().getResources("META-INF/plugin.xml");
            while (descriptors.hasMoreElements()) {
                Element plugin;
                try (InputStream in = descriptors.nextElement().openStream()) {
                    plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                }
                if (id.getIdString().equals(text(plugin, "id"))) {
                    String version = text(plugin, "version");
                    return () -> version;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read plug-in descriptors", e);
        }
    }

    private static String text(Element plugin, String tag) {
        return plugin.getElementsByTagName(tag).getLength() == 0 ? null : plugin.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
