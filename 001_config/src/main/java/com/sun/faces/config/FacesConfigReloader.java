/*
 * Watches faces configuration files and class directories through a FileMonitorAdapter, and
 * rebuilds the configuration and managed beans in place when they change. The constructor
 * registers itself with the JrApplicationAssociate, watches every non-jar conf file, and then
 * watches the directories that add() queued in futureObjects before any reloader existed. After
 * that, add() feeds directories straight to the registered reloader. reload() runs only when the
 * monitor is dirty: it clears lifecycle, associate and bean manager state, reinitializes the
 * config manager inside a reload marker that isReloading() reports, and then reinitializes every
 * tracked bean. recordScanResults and getScanResults keep a per-class-loader cache of URL arrays,
 * and both static maps are guarded by synchronizing on the map itself.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrInitFacesContext;
import com.sun.faces.lifecycle.JrLifecycle;
import com.sun.faces.mgbean.BeanManager;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class FacesConfigReloader
{
    private static final Logger LOG=LoggerFactory.getInstance().productPrefix("Mojarra");
    /**
     * Monitor for every watched file and directory; add() reaches into it directly once a reloader
     * is registered, and checkUpdate() asks it whether anything changed.
     */
    protected FileMonitorAdapter resources=new FileMonitorAdapter();
    /**
     * Directories that add() received before a reloader was registered for a context, held until
     * the constructor picks them up; WeakHashMap keys let an entry go with its context.
     */
    private static Map<ServletContext,Set<File>> futureObjects=new WeakHashMap();
    /**
     * Per class loader, maps a "prefix&suffix" key to the URLs recorded for it.
     */
    private static final Map<ClassLoader,Map<String,URL[]>> scanResults=new WeakHashMap();

    public FacesConfigReloader(JrApplicationAssociate applicationAssociate,ServletContext servletContext,List<?> urls)
    {
        StopWatch stopWatch=LOG.createStopWatch("FacesConfigReloader.initialize");
        try
        {
            // Registration happens under the same lock add() uses, so add() either sees this
            // reloader or queues its directory before the queue is read below; no directory falls
            // between the two.
            synchronized (futureObjects)
            {
                applicationAssociate.setFacesConfigReloader(this);
            }
            // Entries may be URL or URI; anything else, or a URI that cannot become a URL, is
            // logged and skipped.
            for (Object conf : urls)
            {
                URL url=null;
                if ((conf instanceof URL))
                    url=(URL)conf;
                else if ((conf instanceof URI))
                    try
                    {
                        url=((URI)conf).toURL();
                    }
                    catch (MalformedURLException e)
                    {
                    }
                if (url==null)
                {
                    LOG.log("Unknown Mojarra conf "+conf);
                    continue;
                }
                File confFile;
                LOG.log("Mojarra will watch conf "+url);
                // Jar URLs are logged as watched but never added to the monitor.
                if (!ResourceUtils.isJarURL(url))
                {
                    confFile=ResourceUtils.getFile(url,(RebelServletContext)servletContext);
                    this.resources.addFile(confFile);
                }
            }
            // With annotation scanning off, no directories are watched; the finally block still
            // stops the stop watch.
            if (!MojarraPlugin.ANNOTATION_SCAN)
                return;
            Set<File> directories;
            synchronized (futureObjects)
            {
                directories=getFiles(servletContext);
            }
            ClassLoader classLoader=Thread.currentThread().getContextClassLoader();
            // Class path URLs the rebel integration reports for the context class loader are
            // watched as extra directories; null means none.
            URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs(classLoader);
            if (rebelUrls != null)
                for (URL rebelUrl : rebelUrls)
                    directories.add(ResourceUtils.getFile(rebelUrl));
            Iterator<File> iterator=directories.iterator();
            while (iterator.hasNext())
            {
                File directory = iterator.next();
                this.resources.addRecursiveDir(directory);
            }
            synchronized (futureObjects)
            {
                // The queue entry is no longer needed because later add() calls go directly to
                // this reloader.
                futureObjects.remove(servletContext);
            }
        }
        finally
        {
            if (stopWatch!=null)
                stopWatch.stop();
        }
    }

    /**
     * Watches a class directory for this context, or queues it in futureObjects when no reloader
     * is registered yet; does nothing when annotation scanning is off.
     */
    public static void add(ServletContext servletContext,File file)
    {
        if (!MojarraPlugin.ANNOTATION_SCAN)
            return;
        ApplicationAssociate applicationAssociate=ApplicationAssociate.getInstance(servletContext);
        FacesConfigReloader reloader=null;
        synchronized (futureObjects)
        {
            if ((applicationAssociate instanceof JrApplicationAssociate))
            {
                JrApplicationAssociate jrApplicationAssociate=(JrApplicationAssociate)applicationAssociate;
                reloader=jrApplicationAssociate.getFacesConfigReloader();
            }
            if (reloader==null)
            {
                Set<File> files=getFiles(servletContext);
                files.add(file);
                futureObjects.put(servletContext,files);
            }
        }
        // The monitor is updated outside the lock; only the lookup of the reloader needs it.
        if (reloader!=null)
            reloader.resources.addRecursiveDir(file);
    }

    /**
     * Returns the queued set or a fresh empty one without storing it, so a caller that adds to a
     * new set must put it back, as add() does; callers hold the futureObjects lock.
     */
    private static Set<File> getFiles(ServletContext servletContext)
    {
        Set<File> files=futureObjects.get(servletContext);
        if (files==null)
            files=new HashSet<File>();
        return files;
    }

    public synchronized boolean checkUpdate()
    {
        return this.resources.isDirty();
    }

    /**
     * Creates a reloader only for a JrApplicationAssociate that has none; the constructor
     * registers itself, so the new instance is not kept here.
     */
    public static void create(ServletContext servletContext,List<?> urls)
    {
        ApplicationAssociate applicationAssociate=ApplicationAssociate.getInstance(servletContext);
        JrApplicationAssociate jrApplicationAssociate;
        if ((applicationAssociate instanceof JrApplicationAssociate))
        {
            jrApplicationAssociate=(JrApplicationAssociate)applicationAssociate;
            if (jrApplicationAssociate.getFacesConfigReloader()==null)
                new FacesConfigReloader(jrApplicationAssociate,servletContext,urls);
        }
    }

    /**
     * Unregisters the reloader, after which reload() logs and returns early.
     */
    public static void destroy(ServletContext servletContext)
    {
        ApplicationAssociate applicationAssociate=ApplicationAssociate.getInstance(servletContext);
        if ((applicationAssociate instanceof JrApplicationAssociate))
        {
            JrApplicationAssociate jrApplicationAssociate=(JrApplicationAssociate)applicationAssociate;
            jrApplicationAssociate.setFacesConfigReloader(null);
        }
    }

    /**
     * Called with the current lifecycle; bails out with a log message at the first missing piece
     * and, when the reloader is a FacesConfigReloader2, hands the whole job to that class.
     */
    public static void reload(JrLifecycle lifecycle,FacesContext facesContext)
    {
        LOG.log("FacesConfigReloader.reload invoked");
        ApplicationAssociate applicationAssociate=ApplicationAssociate.getInstance(facesContext.getExternalContext());
        if (!(applicationAssociate instanceof JrApplicationAssociate))
        {
            LOG.log("ApplicationAssociate is not instance of "+JrApplicationAssociate.class.getName());
            return;
        }
        JrApplicationAssociate jrApplicationAssociate=(JrApplicationAssociate)applicationAssociate;
        ServletContext servletContext=getServletContext(facesContext);
        if (servletContext==null)
        {
            LOG.trace("ServletContext is null");
            return;
        }
        FacesConfigReloader reloader=jrApplicationAssociate.getFacesConfigReloader();
        if (reloader==null)
        {
            LOG.echo("FacesConfigReloader is null");
            return;
        }
        if ((reloader instanceof FacesConfigReloader2))
        {
            FacesConfigReloader2.reload(lifecycle,facesContext);
            return;
        }
        if (!reloader.checkUpdate())
        {
            LOG.trace("No updates found in config files");
            return;
        }
        // Both managers must support reinitialization; otherwise nothing is cleared and the
        // configuration stays as it was.
        BeanManager beanManager = applicationAssociate.getBeanManager();
        if (!(beanManager instanceof ReinitializableBeanManager))
        {
            LOG.echo("BeanManager is not reinitializable");
            return;
        }
        ReinitializableBeanManager reinitializableBeanManager = (ReinitializableBeanManager)beanManager;
        ConfigManager configManager = ConfigManager.getInstance();
        if (!(configManager instanceof ReinitalizableConfigManager))
        {
            LOG.echo("ConfigManager is not reinitializable");
            return;
        }
        ReinitalizableConfigManager reinitializableConfigManager = (ReinitalizableConfigManager)configManager;
        LOG.echo("Reloading configuration");
        // Listeners are unsubscribed before any state is cleared; an Application that is not a
        // JrApplication keeps its listeners.
        Application application = facesContext.getApplication();
        if (application!=null)
        {
            if ((application instanceof JrApplication))
            {
                LOG.log("Unsubscribing event listeners");
                JrApplication jrApplication = (JrApplication)application;
                jrApplication.unsubscribeEventListeners();
            }
            else
    	        LOG.log("Application does not allow to unsubscribe listeners");
        }
        else
	        LOG.log("Application is null");
        // State is cleared in this order — lifecycle, associate, bean manager — before the
        // configuration is read again.
        lifecycle.clearState();
        jrApplicationAssociate.clearState(facesContext);
        reinitializableBeanManager.clearState();
        InitFacesContext initFacesContext=null;
        StopWatch stopWatch=LOG.createStopWatch("FacesConfigReloader.reinitialize");
        // The marker is entered before the try and exited in finally, so isReloading() is true
        // only while the config manager reinitializes, even if that throws.
        enterReload();
        try
        {
            // Created inside the try so finally releases it only when construction succeeded.
            initFacesContext=new InitFacesContext(servletContext);
            if ((initFacesContext instanceof JrInitFacesContext)) {
                ((JrInitFacesContext)initFacesContext).setToCurrentInstance();
            }
            reinitializableConfigManager.reinitialize(servletContext);
        }
        finally
        {
            if (initFacesContext!=null)
                initFacesContext.release();
            exitReload();
            if (stopWatch!=null)
                stopWatch.stop();
        }
        // With the new configuration in place, each instance the bean tracker holds is
        // reinitialized under its bean name.
        BeanTracker beanTracker=reinitializableBeanManager.getBeanTracker();
        reinitializeBeans(reinitializableBeanManager,facesContext,beanTracker.getAllBeans());
    }

    /**
     * The map is keyed by bean instance with the bean name as value.
     */
    private static void reinitializeBeans(ReinitializableBeanManager beanManager,FacesContext facesContext,Map<Object,String> beans)
    {
        for (Map.Entry<Object,String> entry : beans.entrySet())
        {
            String name=entry.getValue();
            Object bean=entry.getKey();
            beanManager.reinitializeBean(name,bean,facesContext);
        }
    }

    /**
     * Returns the external context when it is a ServletContext, otherwise the result of its public
     * no-argument getServletContext method; null when the context is null, has no such method, or
     * returns something else.
     */
    protected static ServletContext getServletContext(FacesContext facesContext)
    {
        Object context=facesContext.getExternalContext().getContext();
        if ((context instanceof ServletContext))
            return (ServletContext)context;
        if (context==null)
            return null;
        try
        {
            // e.g. portlet contexts expose the servlet context through getServletContext()
            Method method=context.getClass().getMethod("getServletContext",new Class[0]);
            if (method!=null)
                context=method.invoke(context,new Object[0]);
            if (!(context instanceof ServletContext))
                return null;
            return (ServletContext)context;
        }
        catch (Exception e)
        {
            // Reflection failures such as a missing method are logged and end in the null below.
            LOG.error(e);
        }
        return null;
    }

    /**
     * Single key used by enterReload, exitReload and isReloading to mark a reload in progress.
     */
    private static final String RELOAD_KEY=MiscUtil.identityToString(FacesConfigReloader.class);

    private static void enterReload()
    {
        MonitorUtil.enter(RELOAD_KEY);
    }

    private static void exitReload()
    {
        MonitorUtil.exit(RELOAD_KEY);
    }

    /**
     * True only between enterReload and exitReload inside reload().
     */
    public static boolean isReloading()
    {
        return MonitorUtil.isActive(RELOAD_KEY);
    }

    public static void recordScanResults(ClassLoader classLoader,String prefix,String suffix,URL[] urls)
    {
        synchronized (scanResults)
        {
            Map<String,URL[]> results=scanResults.get(classLoader);
            if (results==null)
            {
                results=new HashMap<String,URL[]>();
                scanResults.put(classLoader,results);
            }
            // Key joins both parts with "&", so prefix "META-INF/" and suffix ".xml" give
            // "META-INF/&.xml"; a later call with the same pair and loader replaces the earlier
            // URLs.
            results.put(prefix+"&"+suffix,urls);
        }
    }

    /**
     * Returns null both when nothing was recorded for this loader or key and when null was
     * recorded.
     */
    public static URL[] getScanResults(ClassLoader classLoader,String prefix,String suffix)
    {
        synchronized (scanResults)
        {
            Map<String,URL[]> results=scanResults.get(classLoader);
            if (results!=null)
                return results.get(prefix+"&"+suffix);
            return null;
        }
    }
}
