/*
 * Tests FacesConfigReloader against a servlet context built over a temporary folder, with a mocked
 * associate that really stores the reloader it is given. create registers one reloader on the
 * associate, and checkUpdate reports changes to file configs and to watched class directories.
 * reload tears down JSF state and rebuilds it in a fixed order through the reinitializable
 * interfaces. setUp stores the associate under the attribute the reloader reads, writes one
 * faces-config.xml, and exposes a WEB-INF/classes folder holding a rebel.xml that lists the
 * classes folder. tearDown restores the two pieces of global state a test changes.
 */
package com.sun.faces.config;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.lifecycle.JrLifecycle;
import com.sun.faces.mgbean.BeanManager;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

import stubs.container.FolderServletContext;

public class FacesConfigReloaderTest
{
    @Rule
    public TemporaryFolder temp=new TemporaryFolder();

    /** The agent's instrumented associate. */
    abstract static class Associate extends ApplicationAssociate implements JrApplicationAssociate
    {
        /**
         * Backing field for the reloader slot. The mock calls real methods, so the getter and
         * setter below really store and return it, and the tests can watch create and destroy
         * through them.
         */
        FacesConfigReloader reloader;

        Associate()
        {
            // Mockito creates the mock without running constructors, so this null is never seen at
            // run time; the constructor only has to compile against ApplicationAssociate.
            super(null);
        }

        public FacesConfigReloader getFacesConfigReloader()
        {
            return reloader;
        }

        public void setFacesConfigReloader(FacesConfigReloader reloader)
        {
            this.reloader=reloader;
        }
    }

    private ServletContext servletContext;
    private Associate associate;
    private File config;
    private File classes;
    /**
     * The thread's context class loader before setUp replaced it, so tearDown can put it back for
     * later tests.
     */
    private ClassLoader contextLoader;

    @Before
    public void setUp() throws Exception
    {
        servletContext=FolderServletContext.create(temp.getRoot(),Collections.<String,String>emptyMap());
        // CALLS_REAL_METHODS keeps the reloader slot working. Methods stubbed later on this mock
        // must use doReturn, because when(...) would first run the real method.
        associate=mock(Associate.class,CALLS_REAL_METHODS);
        // The attribute under which the reloader looks for the associate; without it create would
        // have nowhere to store the reloader.
        servletContext.setAttribute("com.sun.faces.ApplicationAssociate",associate);
        config=write(temp.newFile("faces-config.xml"));
        classes=temp.newFolder("classes");
        File webInfClasses=temp.newFolder("WEB-INF","classes");
        // The dir entry names the classes folder, so create watches it. The first test writes a
        // class there and expects checkUpdate to notice.
        Files.write(new File(webInfClasses,"rebel.xml").toPath(),("<application><classpath><dir name=\""+classes+"\"/></classpath></application>").getBytes());
        contextLoader=Thread.currentThread().getContextClassLoader();
        // Only this loader exposes WEB-INF/classes, so a lookup of rebel.xml through the thread's
        // context class loader reaches the file written above.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {webInfClasses.toURI().toURL()}));
    }

    @After
    public void tearDown()
    {
        Thread.currentThread().setContextClassLoader(contextLoader);
        // The switch is static and one test turns it off; resetting it keeps the outcome
        // independent of test order.
        MojarraPlugin.ANNOTATION_SCAN=true;
    }

    /**
     * Static and never reset, so it keeps growing across every test in the run.
     */
    private static int writes;

    /** Each write gets a modification time of its own. */
    static File write(File file) throws Exception
    {
        Files.write(file.toPath(),"<faces-config/>".getBytes());
        // Each write lands further in the future than the last: the first at now+1000 ms, the
        // second at now+2000 ms. Even a file system that only keeps whole seconds sees every write
        // as a change.
        file.setLastModified(System.currentTimeMillis()+1000*++writes);
        return file;
    }

    private FacesConfigReloader create(Object... urls)
    {
        // create returns nothing, so the reloader is read back from the associate's slot, where
        // create puts it.
        FacesConfigReloader.create(servletContext,Arrays.asList(urls));
        return associate.getFacesConfigReloader();
    }

    @Test
    public void createWatchesFileConfigsAndRebelDirsNotJarEntries() throws Exception
    {
        // A config inside an archive. The verify below shows that create never resolves it to a
        // file, so entries inside jars are not watched.
        URL jarEntry=new URL("jar:"+temp.newFile("lib.jar").toURI()+"!/META-INF/faces-config.xml");
        try (MockedStatic<ResourceUtils> resources=mockStatic(ResourceUtils.class,CALLS_REAL_METHODS))
        {
            // The plain string is neither a URI nor a URL; create must still succeed and simply
            // skip it.
            FacesConfigReloader reloader=create(config.toURI(),jarEntry,"unknown");
            resources.verify(() -> ResourceUtils.getFile(eq(jarEntry),any()),never());
            assertFalse(reloader.checkUpdate());
            write(config);
            assertTrue(reloader.checkUpdate());
            // The change is reported once, after which the stored timestamps catch up and the same
            // state reads as unchanged.
            assertFalse(reloader.checkUpdate());
            write(new File(classes,"A.class"));
            assertTrue(reloader.checkUpdate());
            // A second create hands back the existing reloader instead of replacing it, so there
            // is one reloader per associate.
            assertSame(reloader,create(config.toURI()));
        }
        // destroy empties the associate's slot, which the next line checks.
        FacesConfigReloader.destroy(servletContext);
        assertNull(associate.getFacesConfigReloader());
    }

    @Test
    public void addQueuesBeforeCreateAndWatchesAfter() throws Exception
    {
        File early=temp.newFolder("early");
        File late=temp.newFolder("late");
        // Added before any reloader exists, so the directory must be queued and picked up once
        // create runs; late is added afterwards and goes straight to the live reloader.
        FacesConfigReloader.add(servletContext,early);
        FacesConfigReloader reloader=create(config.toURI());
        FacesConfigReloader.add(servletContext,late);
        write(new File(early,"A.class"));
        assertTrue(reloader.checkUpdate());
        write(new File(late,"B.class"));
        assertTrue(reloader.checkUpdate());
    }

    @Test
    public void annotationScanOffWatchesConfigsOnly() throws Exception
    {
        // Set before create, so neither the queued directory nor the rebel.xml directory is
        // watched; only the config file can trigger an update.
        MojarraPlugin.ANNOTATION_SCAN=false;
        File queued=temp.newFolder("queued");
        FacesConfigReloader.add(servletContext,queued);
        FacesConfigReloader reloader=create(config.toURI());
        write(new File(queued,"A.class"));
        write(new File(classes,"B.class"));
        assertFalse(reloader.checkUpdate());
        write(config);
        assertTrue(reloader.checkUpdate());
    }

    /**
     * The external context hands back the given context object and application map, which is all
     * the reloader reads from it here.
     */
    private static FacesContext facesContext(Object context,Map<String,Object> applicationMap,Application application)
    {
        FacesContext facesContext=mock(FacesContext.class);
        ExternalContext externalContext=mock(ExternalContext.class);
        when(facesContext.getExternalContext()).thenReturn(externalContext);
        when(facesContext.getApplication()).thenReturn(application);
        when(externalContext.getContext()).thenReturn(context);
        when(externalContext.getApplicationMap()).thenReturn(applicationMap);
        return facesContext;
    }

    private FacesContext facesContext(Application application)
    {
        // The application map holds the associate under the same key as the servlet context
        // attribute.
        return facesContext(servletContext,Collections.<String,Object>singletonMap("com.sun.faces.ApplicationAssociate",associate),application);
    }

    @Test
    public void reloadRebuildsThroughReinitializableManagers() throws Exception
    {
        // extraInterfaces makes the mock both an Application and a JrApplication, so the reloader
        // can call unsubscribeEventListeners on it.
        Application application=mock(Application.class,withSettings().extraInterfaces(JrApplication.class));
        BeanManager beanManager=mock(BeanManager.class,withSettings().extraInterfaces(ReinitializableBeanManager.class));
        BeanTracker tracker=mock(BeanTracker.class);
        Object bean=new Object();
        // One tracked bean named "bean". After the configuration is rebuilt, it must be
        // reinitialized under that name.
        when(tracker.getAllBeans()).thenReturn(Collections.singletonMap(bean,"bean"));
        when(((ReinitializableBeanManager)beanManager).getBeanTracker()).thenReturn(tracker);
        doReturn(beanManager).when(associate).getBeanManager();
        ConfigManager configManager=mock(ConfigManager.class,withSettings().extraInterfaces(ReinitalizableConfigManager.class));
        boolean[] reloading=new boolean[1];
        // Records isReloading at the moment reinitialize runs, so the test can show the flag is
        // set during the rebuild and cleared after it.
        doAnswer(i -> reloading[0]=FacesConfigReloader.isReloading()).when((ReinitalizableConfigManager)configManager).reinitialize(servletContext);
        JrLifecycle lifecycle=mock(JrLifecycle.class);
        FacesContext facesContext=facesContext(application);
        create(config.toURI());
        try (MockedStatic<ConfigManager> configManagers=mockStatic(ConfigManager.class))
        {
            // The static getInstance is stubbed only inside this try. A reload outside it would
            // not reach the reinitializable manager.
            configManagers.when(ConfigManager::getInstance).thenReturn(configManager);
            FacesConfigReloader.reload(lifecycle,facesContext);
            // With no change since create, the first reload touches neither the lifecycle nor the
            // config manager.
            verifyNoInteractions(lifecycle,configManager);
            write(config);
            FacesConfigReloader.reload(lifecycle,facesContext);
        }
        // Expected order: drop listeners, clear lifecycle, associate and bean definitions, rebuild
        // the configuration, then reinitialize tracked beans, which need the new definitions in
        // place.
        InOrder order=inOrder(application,lifecycle,associate,beanManager,configManager);
        order.verify((JrApplication)application).unsubscribeEventListeners();
        order.verify(lifecycle).clearState();
        order.verify(associate).clearState(facesContext);
        order.verify((ReinitializableBeanManager)beanManager).clearState();
        order.verify((ReinitalizableConfigManager)configManager).reinitialize(servletContext);
        order.verify((ReinitializableBeanManager)beanManager).reinitializeBean("bean",bean,facesContext);
        assertTrue(reloading[0]);
        assertFalse(FacesConfigReloader.isReloading());
    }

    @Test
    public void reloadIsOverWhenReinitializeThrows() throws Exception
    {
        doReturn(mock(BeanManager.class,withSettings().extraInterfaces(ReinitializableBeanManager.class))).when(associate).getBeanManager();
        ConfigManager configManager=mock(ConfigManager.class,withSettings().extraInterfaces(ReinitalizableConfigManager.class));
        // The rebuild fails partway through; the exception must reach the caller unchanged, and
        // the reloading flag must still be cleared afterwards.
        doThrow(new IllegalStateException("broken config")).when((ReinitalizableConfigManager)configManager).reinitialize(servletContext);
        create(config.toURI());
        write(config);
        try (MockedStatic<ConfigManager> configManagers=mockStatic(ConfigManager.class))
        {
            configManagers.when(ConfigManager::getInstance).thenReturn(configManager);
            FacesConfigReloader.reload(mock(JrLifecycle.class),facesContext(null));
            fail();
        }
        catch (IllegalStateException e)
        {
            assertEquals("broken config",e.getMessage());
        }
        assertFalse(FacesConfigReloader.isReloading());
    }

    @Test
    public void reloadEarlyExitsLeaveEverythingUntouched() throws Exception
    {
        JrLifecycle lifecycle=mock(JrLifecycle.class);
        Application application=mock(Application.class,withSettings().extraInterfaces(JrApplication.class));
        Map<String,Object> plainAssociate=new HashMap<String,Object>();
        plainAssociate.put("com.sun.faces.ApplicationAssociate",mock(ApplicationAssociate.class));
        FacesConfigReloader.reload(lifecycle,facesContext(servletContext,plainAssociate,application));
        FacesConfigReloader.reload(lifecycle,facesContext(null,Collections.<String,Object>singletonMap("com.sun.faces.ApplicationAssociate",associate),application));
        FacesConfigReloader.reload(lifecycle,facesContext(application));
        create(config.toURI());
        write(config);
        doReturn(mock(BeanManager.class)).when(associate).getBeanManager();
        FacesConfigReloader.reload(lifecycle,facesContext(application));
        // Writing again guarantees a pending change, so only the non-reinitializable config
        // manager can be what stops this last reload.
        write(config);
        doReturn(mock(BeanManager.class,withSettings().extraInterfaces(ReinitializableBeanManager.class))).when(associate).getBeanManager();
        try (MockedStatic<ConfigManager> configManagers=mockStatic(ConfigManager.class))
        {
            configManagers.when(ConfigManager::getInstance).thenReturn(mock(ConfigManager.class));
            FacesConfigReloader.reload(lifecycle,facesContext(application));
        }
        // None of the early exits has begun the teardown, so the application, the lifecycle and
        // the associate's state are left as they were.
        verifyNoInteractions(lifecycle,application);
        verify(associate,never()).clearState(any());
    }

    @Test
    public void reloader2RebuildsThroughConfigureListener() throws Exception
    {
        JrConfigureListener listener=mock(JrConfigureListener.class);
        JrLifecycle lifecycle=mock(JrLifecycle.class);
        // This variant rebuilds through the given listener instead of the config manager, yet it
        // is still driven through FacesConfigReloader.reload.
        FacesConfigReloader2.create(servletContext,Arrays.asList(config.toURI().toURL()),listener);
        FacesContext facesContext=facesContext(null);
        FacesConfigReloader.reload(lifecycle,facesContext);
        verifyNoInteractions(listener,lifecycle);
        write(config);
        FacesConfigReloader.reload(lifecycle,facesContext);
        // There is no application here, so the teardown starts at the lifecycle and ends with the
        // listener rebuilding the configuration.
        InOrder order=inOrder(lifecycle,associate,listener);
        order.verify(lifecycle).clearState();
        order.verify(associate).clearState(facesContext);
        order.verify(listener).reinitialize(servletContext);
    }

    /** A portlet context, say, that hands on its servlet context. */
    public static class Wrapper
    {
        /**
         * May be any object; the tests pass a servlet context, a string or nothing.
         */
        private final Object context;

        public Wrapper(Object context)
        {
            this.context=context;
        }

        /**
         * Wrapper implements no interface the reloader knows, so the unwrapping test shows this
         * method is found by its name.
         */
        public Object getServletContext()
        {
            return context;
        }
    }

    @Test
    public void getServletContextReadsDirectOrThroughGetServletContext()
    {
        assertSame(servletContext,FacesConfigReloader.getServletContext(facesContext(servletContext,null,null)));
        assertSame(servletContext,FacesConfigReloader.getServletContext(facesContext(new Wrapper(servletContext),null,null)));
        // A getServletContext that returns something other than a ServletContext gives null, as do
        // an object without the method and a null context.
        assertNull(FacesConfigReloader.getServletContext(facesContext(new Wrapper("not a servlet context"),null,null)));
        assertNull(FacesConfigReloader.getServletContext(facesContext("no method",null,null)));
        assertNull(FacesConfigReloader.getServletContext(facesContext(null,null,null)));
    }

    @Test
    public void scanResultsAreKeptPerClassLoaderAndKey() throws Exception
    {
        ClassLoader loader=new URLClassLoader(new URL[0]);
        URL[] urls={config.toURI().toURL()};
        // Results are kept per class loader together with the prefix and suffix they were scanned
        // with.
        FacesConfigReloader.recordScanResults(loader,"META-INF/",".xml",urls);
        // assertSame shows the stored array itself comes back, not a copy.
        assertSame(urls,FacesConfigReloader.getScanResults(loader,"META-INF/",".xml"));
        assertNull(FacesConfigReloader.getScanResults(loader,"META-INF/",".class"));
        // A different loader with the same prefix and suffix finds nothing, so loaders are told
        // apart by identity, not by their (here equal, empty) URL lists.
        assertNull(FacesConfigReloader.getScanResults(new URLClassLoader(new URL[0]),"META-INF/",".xml"));
    }
}
