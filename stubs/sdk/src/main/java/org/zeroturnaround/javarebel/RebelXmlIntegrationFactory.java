// Stand-in for the class-reloading agent's SDK: reads rebel.xml in its plainest form,
// <application><classpath><dir name="..."> with optional <include name=".."/> and <exclude name=".."/>.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RebelXmlIntegrationFactory {

    private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

    public static RebelXmlIntegrationFactory getInstance() {
        return INSTANCE;
    }

    /** The sources of classesDir/rebel.xml, null when there is none. */
    public RebelSource[] getRebelClassPathSources(File classesDir) {
        File rebelXml = new File(classesDir, "rebel.xml");
        if (!rebelXml.isFile()) {
            return null;
        }
        try {
            return parse(rebelXml.toURI().toURL());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + rebelXml, e);
        }
    }

    RebelSource[] parse(URL rebelXml) throws Exception {
        Element root;
        try (InputStream in = rebelXml.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        List<RebelSource> sources = new ArrayList<RebelSource>();
        NodeList classpaths = root.getElementsByTagName("classpath");
        for (int i = 0; i < classpaths.getLength(); i++) {
            // Only dir elements are read, by their name attribute as written, whereas the agent's
            // rebel.xml also takes jar, jarset and dirset entries and expands ${...} properties in
            // names; this stub skips both.
            NodeList dirs = ((Element) classpaths.item(i)).getElementsByTagName("dir");
            for (int j = 0; j < dirs.getLength(); j++) {
                Element dir = (Element) dirs.item(j);
                sources.add(new RebelSource(new File(dir.getAttribute("name")), names(dir, "include"), names(dir, "exclude")));
            }
        }
        return sources.toArray(new RebelSource[0]);
    }

    private static List<String> names(Element dir, String tag) {
        List<String> names = new ArrayList<String>();
        NodeList nodes = dir.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            names.add(((Element) nodes.item(i)).getAttribute("name"));
        }
        return names;
    }
}
