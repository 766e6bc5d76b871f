/*
 * Collects class names for annotation scanning from class directories and registers each directory
 * it handles with FacesConfigReloader.add so later changes are noticed. findClassesInJrebelDirs
 * maps WEB-INF/classes to rebel class path sources and scans each one. findClasses takes
 * faces-config.xml URLs and scans the directory above META-INF. scanDir walks directories
 * recursively, building dotted class names; classes under a rebel source are kept only if the
 * source accepts their path and JrClassFile reports an annotation, while other directories
 * contribute every .class file.
 */
package com.sun.faces.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class JrDirScanner
{
    private static final String WEB_INF_CLASSES_PATH="/WEB-INF/classes/";
    private static final Logger LOG=LoggerFactory.getInstance().productPrefix("Mojarra");

    public static void findClassesInJrebelDirs(ServletContext servletContext,Set<String> result,JrClassFile classFileScanner)
    {
        // The servlet API gives null when the virtual path cannot be turned into a file system
        // path.
        String path=servletContext.getRealPath(WEB_INF_CLASSES_PATH);
        if (path==null)
        {
            LOG.log("Could not find real path for virtual path '"+WEB_INF_CLASSES_PATH+"'");
            return;
        }
        File classesDir=new File(path);
        if (!classesDir.exists())
        {
            LOG.log("Folder "+path+" matching virtual path '"+WEB_INF_CLASSES_PATH+"' does not exist");
            return;
        }
        RebelSource[] rebelSources=RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(classesDir);
        File sourceDir;
        String rootUrl;
        // Without a rebel mapping the classes directory is only watched; nothing is added to the
        // result.
        if (rebelSources==null)
        {
            FacesConfigReloader.add(servletContext,classesDir);
            return;
        }
        for (RebelSource rebelSource : rebelSources)
        {
            if (LOG.isTraceEnabled())
                LOG.trace("Found mapping to: "+rebelSource);
            sourceDir=rebelSource.getDir();
            rootUrl=null;
            try
            {
                // The root URL lets scanDir turn each file URL into a path relative to the source;
                // if conversion fails it stays null and the source's classes are added without
                // filtering.
                rootUrl=rebelSource.getDir().toURI().toURL().toString();
            }
            catch (MalformedURLException e)
            {
                LOG.error(e);
            }
            scanDir(sourceDir,"",result,rootUrl,rebelSource,classFileScanner);
            FacesConfigReloader.add(servletContext,sourceDir);
        }
    }

    /**
     * Entries may be URL or URI; others, or URIs that fail conversion, are logged and skipped, and
     * each URL's class names are appended to result.
     */
    public static void findClasses(ServletContext servletContext,Collection<?> urls,Collection<String> result,JrClassFile classFileScanner)
    {
        for (Object location : urls)
        {
            if (LOG.isTraceEnabled())
                LOG.trace("Processing URL: "+location);
            URL url=null;
            if ((location instanceof URL))
                url=(URL)location;
            else if ((location instanceof URI))
                try
                {
                    url=((URI)location).toURL();
                }
                catch (MalformedURLException e)
                {
                    LOG.log("MalformedURLException when converting URI to URL: "+e.getMessage());
                }
            if (url==null)
            {
                LOG.log("Unknown class location: "+location);
                continue;
            }
            Collection<String> scanResult=scan(servletContext,url,classFileScanner);
            if (LOG.isTraceEnabled())
                LOG.trace("Results of scan: "+scanResult);
            result.addAll(scanResult);
        }
    }

    private static Collection<String> scan(ServletContext servletContext,URL url,JrClassFile classFileScanner)
    {
        // Only file URLs are scanned; any other URL yields an empty list.
        if (!ResourceUtils.isFileURL(url))
            return Collections.emptyList();
        List<String> result=new ArrayList<String>();
        File scanDir=getScanDir(url);
        if ((scanDir==null)||(!scanDir.exists())||(!scanDir.isDirectory()))
            return result;
        LOG.log("Scanning for annotated classes in '"+scanDir.toString()+"'");
        // The directory is registered for watching before its classes are listed.
        FacesConfigReloader.add(servletContext,scanDir);
        scanDir(scanDir,"",result,null,null,classFileScanner);
        return result;
    }

    // Returns the root directory of a META-INF/faces-config.xml file URL, or null otherwise
    private static File getScanDir(URL url)
    {
        if (!ResourceUtils.isFileURL(url))
            return null;
        File f = ResourceUtils.getFile(url);
        if ((!"faces-config.xml".equals(f.getName()))||(!f.exists()))
            return null;
        // For /app/classes/META-INF/faces-config.xml this steps to META-INF and then returns
        // /app/classes.
        f = f.getParentFile();
        if (!"META-INF".equals(f.getName()))
            return null;
        return f.getParentFile();
    }

    private static void scanDir(File dir,String prefix,Collection<String> result,String rootUrl,RebelSource rebelSource,JrClassFile classFileScanner)
    {
        // listFiles gives null for a non-directory or an I/O error, so the branch ends quietly.
        File [] files = dir.listFiles();
        if (files==null)
            return;
        for (int i=0; i<files.length; i++)
        {
            File file = files[i];
            // Each level extends the dotted prefix, so a/b/Foo.class under dir becomes "a.b.Foo".
            if (file.isDirectory())
                scanDir(file,prefix+file.getName()+'.',result,rootUrl,rebelSource,classFileScanner);
            else if (file.getName().endsWith(".class"))
            {
                String fileName=file.getName();
                // Strips the ".class" suffix, turning "Foo.class" into "Foo"; nested class files
                // keep their "$" names.
                String className = fileName.substring(0,file.getName().length()-".class".length());
                if ((rebelSource!=null)&&(rootUrl!=null))
                {
                    String fileUrl = null;
                    String resourceName = null;
                    try
                    {
                        fileUrl = file.toURI().toURL().toString();
                        // With root "file:/src/" and file "file:/src/a/B.class" this gives
                        // "a/B.class".
                        resourceName = fileUrl.substring(rootUrl.length(),fileUrl.length());
                    }
                    catch (MalformedURLException e)
                    {
                        LOG.error(e);
                    }
                    if (LOG.isTraceEnabled())
                        LOG.trace("Checking if resource "+resourceName+" from root URL "+rootUrl+" is accepted");
                    // If the relative path could not be built, the path check is skipped but the
                    // annotation check still applies.
                    if (((resourceName==null)||(rebelSource.acceptPath(resourceName)))&&(containsAnnotation(file,classFileScanner)))
                        result.add(prefix+className);
                    else
                        LOG.trace("Resource from rebel source rejected: "+file.getAbsolutePath());
                }
                else
                    result.add(prefix+className);
            }
        }
    }

    /**
     * A read failure counts as no annotation, so the class is left out; closing the channel also
     * closes the file stream, and if opening fails there is nothing to close.
     */
    private static boolean containsAnnotation(File file,JrClassFile classFileScanner)
    {
        ReadableByteChannel channel=null;
        try
        {
            channel=Channels.newChannel(new FileInputStream(file));
            return classFileScanner.containsAnnotation(channel);
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (channel!=null)
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                }
        }
        return false;
    }
}
