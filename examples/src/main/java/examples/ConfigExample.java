/*
 * Builds a small exploded web application in the folder named by the first argument and runs the
 * JSF configuration scanner and reloader over it. It writes faces-config.xml, a rebel.xml that
 * names a build/classes folder holding two copied class files, and a library folder with its own
 * META-INF/faces-config.xml. It scans the rebel.xml folders and the library root with a byte-level
 * annotation test and prints both results. It then creates the reloader and calls reload three
 * times, printing each time whether the rebuild callback ran.
 */
package examples;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.config.FacesConfigReloader;
import com.sun.faces.config.FacesConfigReloader2;
import com.sun.faces.config.InitFacesContext;
import com.sun.faces.config.JrClassFile;
import com.sun.faces.config.JrDirScanner;
import com.sun.faces.lifecycle.JrLifecycle;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.objenesis.ObjenesisStd;

import stubs.container.FolderServletContext;

/**
 * Does the part of the agent's instrumented JSF runtime for 001_config: lays out a web
 * application in the given folder, scans it, creates the reloader and reloads after changes.
 */
public class ConfigExample {

    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        File webInf = new File(root, "WEB-INF");
        File facesConfig = write(new File(webInf, "faces-config.xml"), "<faces-config/>");
        File classDir = new File(root, "build/classes");
        // The dir entry holds the absolute path of build/classes, so it names the same folder
        // whatever the working directory is.
        write(new File(webInf, "classes/rebel.xml"), "<application><classpath><dir name=\"" + classDir.getAbsolutePath() + "\"/></classpath></application>");
        // Files land under com/acme whatever package supplies the bytes; Annotated carries a
        // runtime annotation and Plain none, so the test below tells them apart.
        copyClass(Annotated.class, new File(classDir, "com/acme/Annotated.class"));
        copyClass(Plain.class, new File(classDir, "com/acme/Plain.class"));
        File library = new File(root, "library");
        File libraryConfig = write(new File(library, "META-INF/faces-config.xml"), "<faces-config/>");
        // Helper.class holds Plain's bytes, so it has no annotation attribute; the library has no
        // rebel.xml and is reached only through the URL of its faces-config.xml, passed to
        // findClasses below.
        copyClass(Plain.class, new File(library, "org/lib/Helper.class"));

        ServletContext servletContext = FolderServletContext.create(root, Collections.<String, String>emptyMap());
        // Objenesis makes the object without running any constructor, so neither Associate() nor
        // ApplicationAssociate's constructor runs and the reloader field starts out null.
        servletContext.setAttribute("com.sun.faces.ApplicationAssociate", new ObjenesisStd().newInstance(Associate.class));
        // The loader sees WEB-INF/classes, where rebel.xml was written, and becomes the thread's
        // context loader before the scans.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {new File(webInf, "classes").toURI().toURL()}));
        // ISO-8859-1 maps each byte to one char, so the attribute name that sits in the constant
        // pool of a class with a runtime-visible annotation is matched byte for byte; Annotated's
        // file has it, Plain's does not.
        JrClassFile classFile = channel -> new String(Channels.newInputStream(channel).readAllBytes(), StandardCharsets.ISO_8859_1).contains("RuntimeVisibleAnnotations");

        TreeSet<String> rebelClasses = new TreeSet<String>();
        JrDirScanner.findClassesInJrebelDirs(servletContext, rebelClasses, classFile);
        System.out.println("annotated classes in rebel.xml dirs: " + rebelClasses);
        List<String> libraryClasses = new ArrayList<String>();
        JrDirScanner.findClasses(servletContext, Arrays.asList(libraryConfig.toURI().toURL()), libraryClasses, classFile);
        System.out.println("classes under faces-config roots: " + libraryClasses);

        // A one-element array, because the callback lambda can only capture an effectively final
        // local and so cannot reassign a plain boolean.
        boolean[] rebuilt = new boolean[1];
        FacesConfigReloader2.create(servletContext, Arrays.asList(facesConfig.toURI()), context -> rebuilt[0] = true);
        JrLifecycle lifecycle = () -> { };
        FacesContext facesContext = new InitFacesContext(servletContext);
        reload("before any change", lifecycle, facesContext, rebuilt);
        // The new time lies two seconds ahead, so it differs from the one seen at creation even
        // where file time stamps are coarse.
        write(facesConfig, "<faces-config><!-- changed --></faces-config>").setLastModified(System.currentTimeMillis() + 2000);
        reload("after faces-config.xml changed", lifecycle, facesContext, rebuilt);
        // Annotated's bytes again under a new name, so a class file appears in the rebel.xml
        // folder that was scanned before.
        copyClass(Annotated.class, new File(classDir, "com/acme/Added.class"));
        reload("after a class file appeared", lifecycle, facesContext, rebuilt);
        facesContext.release();
    }

    /**
     * Clearing the flag first makes the printed value tell whether this reload alone ran the
     * callback registered in main.
     */
    private static void reload(String when, JrLifecycle lifecycle, FacesContext facesContext, boolean[] rebuilt) {
        rebuilt[0] = false;
        FacesConfigReloader.reload(lifecycle, facesContext);
        System.out.println("reload " + when + ": configuration rebuilt = " + rebuilt[0]);
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void copyClass(Class<?> type, File target) throws Exception {
        target.getParentFile().mkdirs();
        // The resource is named relative to the class's package: examples.ConfigExample$Annotated
        // gives ConfigExample$Annotated.class, found as examples/ConfigExample$Annotated.class.
        try (InputStream in = type.getResourceAsStream(type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class")) {
            Files.write(target.toPath(), in.readAllBytes());
        }
    }

    @Deprecated
    static class Annotated {
    }

    static class Plain {
    }

    /** The agent's instrumented associate; made without a running JSF application. */
    static class Associate extends ApplicationAssociate implements JrApplicationAssociate {

        private FacesConfigReloader reloader;

        Associate() {
            super(null);
        }

        public FacesConfigReloader getFacesConfigReloader() {
            return reloader;
        }

        public void setFacesConfigReloader(FacesConfigReloader reloader) {
            this.reloader = reloader;
        }

        /**
         * Does nothing, so a call leaves the reloader field as it is.
         */
        public void clearState(FacesContext facesContext) {
        }
    }
}
