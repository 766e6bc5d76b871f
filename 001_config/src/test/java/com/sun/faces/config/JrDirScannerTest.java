/*
 * Tests JrDirScanner over files written into a temporary folder. The JrClassFile used here answers
 * true only when a class file's whole content is the text "annotated". FacesConfigReloader's
 * statics are mocked, so each test can check which directories the scanner registers for watching.
 * Found class names go into a TreeSet, so the expected text has a fixed, sorted order.
 */
package com.sun.faces.config;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;

import stubs.container.FolderServletContext;

public class JrDirScannerTest
{
    @Rule
    public TemporaryFolder temp=new TemporaryFolder();

    /**
     * Reads the whole channel, so a file counts as marked only if its content equals "annotated"
     * exactly; "plain" or anything else does not.
     */
    private final JrClassFile classFile=channel -> new String(Channels.newInputStream(channel).readAllBytes()).equals("annotated");

    private File write(String path,String text) throws Exception
    {
        File file=new File(temp.getRoot(),path);
        // Creating the parent folders lets a nested package path be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(),text.getBytes());
        return file;
    }

    @Test
    public void findClassesInJrebelDirsKeepsAcceptedAnnotatedClasses() throws Exception
    {
        File src=new File(temp.getRoot(),"src");
        write("WEB-INF/classes/rebel.xml","<application><classpath><dir name=\""+src+"\"><include name=\"com/**\"/><exclude name=\"com/skip/**\"/></dir></classpath></application>");
        write("src/com/a/Annotated.class","annotated");
        write("src/com/a/Plain.class","plain");
        write("src/com/skip/Excluded.class","annotated");
        write("src/other/NotIncluded.class","annotated");
        ServletContext servletContext=FolderServletContext.create(temp.getRoot(),Collections.<String,String>emptyMap());
        TreeSet<String> result=new TreeSet<String>();
        try (MockedStatic<FacesConfigReloader> reloader=mockStatic(FacesConfigReloader.class))
        {
            JrDirScanner.findClassesInJrebelDirs(servletContext,result,classFile);
            // The rebel.xml directory is handed to the reloader so later class changes there count
            // as updates.
            reloader.verify(() -> FacesConfigReloader.add(servletContext,src));
        }
        assertEquals("[com.a.Annotated]",result.toString());
    }

    @Test
    public void findClassesScansRootsOfMetaInfFacesConfigFiles() throws Exception
    {
        File lib1=write("lib1/META-INF/faces-config.xml","");
        File lib2=write("lib2/META-INF/faces-config.xml","");
        write("lib1/a/One.class","plain");
        write("lib2/Two.class","annotated");
        write("lib3/Three.class","plain");
        write("lib4/Four.class","plain");
        write("lib5/Five.class","plain");
        // Only lib1 and lib2 have an existing META-INF/faces-config.xml; lib2's is passed as a URI
        // rather than a URL. lib3's config is not under META-INF, lib4's has another name, lib5's
        // file does not exist, and the jar entry and plain string are skipped.
        Object[] urls={lib1.toURI().toURL(),lib2.toURI(),write("lib3/faces-config.xml","").toURI().toURL(),
                write("lib4/META-INF/other.xml","").toURI().toURL(),new File(temp.getRoot(),"lib5/META-INF/faces-config.xml").toURI().toURL(),
                new URL("jar:"+lib1.toURI()+"!/META-INF/faces-config.xml"),"unknown"};
        ServletContext servletContext=FolderServletContext.create(temp.getRoot(),Collections.<String,String>emptyMap());
        TreeSet<String> result=new TreeSet<String>();
        try (MockedStatic<FacesConfigReloader> reloader=mockStatic(FacesConfigReloader.class))
        {
            JrDirScanner.findClasses(servletContext,Arrays.asList(urls),result,classFile);
            reloader.verify(() -> FacesConfigReloader.add(servletContext,new File(temp.getRoot(),"lib1")));
            reloader.verify(() -> FacesConfigReloader.add(servletContext,new File(temp.getRoot(),"lib2")));
            // No root other than lib1 and lib2 is registered, confirming that every other entry in
            // the list was skipped.
            reloader.verifyNoMoreInteractions();
        }
        // Names are relative to each root, so lib1/a/One.class becomes a.One. The expected result
        // holds One as well as Two, though only Two's content is marked.
        assertEquals("[Two, a.One]",result.toString());
    }
}
