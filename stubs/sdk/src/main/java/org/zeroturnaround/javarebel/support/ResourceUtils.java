// Stand-in for the class-reloading agent's resource helpers.
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ResourceUtils {

    public static boolean isJarURL(URL url) {
        return "jar".equals(url.getProtocol());
    }

    public static boolean isFileURL(URL url) {
        return "file".equals(url.getProtocol());
    }

    public static File getFile(URL url) {
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(url.getPath());
        }
    }

    /** A file URL as it is; any other URL by its path within the servlet context. */
    public static File getFile(URL url, RebelServletContext servletContext) {
        return isFileURL(url) ? getFile(url) : new File(servletContext.getRealPath(url.getPath()));
    }
}
