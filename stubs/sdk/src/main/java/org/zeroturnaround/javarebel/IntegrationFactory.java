// Stand-in for the class-reloading agent's SDK integration factory.
package org.zeroturnaround.javarebel;

import java.net.URL;

public class IntegrationFactory {

    private static final IntegrationFactory INSTANCE = new IntegrationFactory();

    public static IntegrationFactory getInstance() {
        return INSTANCE;
    }

    /** The directories of the rebel.xml that the class loader finds, as URLs; null when it finds none. */
    public URL[] getRebelURLs(ClassLoader classLoader) {
        URL rebelXml = classLoader == null ? null : classLoader.getResource("rebel.xml");
        if (rebelXml == null) {
            return null;
        }
        try {
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().parse(rebelXml);
            URL[] urls = new URL[sources.length];
            for (int i = 0; i < sources.length; i++) {
                urls[i] = sources[i].getDir().toURI().toURL();
            }
            return urls;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + rebelXml, e);
        }
    }
}
