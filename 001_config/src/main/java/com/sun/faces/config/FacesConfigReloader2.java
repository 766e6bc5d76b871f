/*
 * Reloader variant that hands the rebuild to a JrConfigureListener instead of the bean manager and
 * config manager route of the base class. create() registers one only when the associate has no
 * reloader yet, and the base reload() delegates here when the registered reloader is of this type.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.lifecycle.JrLifecycle;

import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FacesConfigReloader2 extends FacesConfigReloader
{
    private static final Logger LOG=LoggerFactory.getInstance().productPrefix("Mojarra");
    /**
     * Set by create() just after the constructor has already registered the reloader with the
     * associate.
     */
    public JrConfigureListener configureListener;

    public FacesConfigReloader2(JrApplicationAssociate applicationAssociate,ServletContext servletContext,List<?> urls){
        super(applicationAssociate,servletContext,urls);
    }

    public static void create(ServletContext servletContext,List<?> urls,JrConfigureListener configureListener)
    {
        ApplicationAssociate applicationAssociate=ApplicationAssociate.getInstance(servletContext);
        if ((applicationAssociate instanceof JrApplicationAssociate))
        {
            JrApplicationAssociate jrApplicationAssociate=(JrApplicationAssociate)applicationAssociate;
            if (jrApplicationAssociate.getFacesConfigReloader()==null)
            {
                FacesConfigReloader2 reloader=new FacesConfigReloader2(jrApplicationAssociate,servletContext,urls);
                reloader.configureListener=configureListener;
            }
        }
    }

    /**
     * Same early checks as the base reload, then returns silently when nothing changed.
     */
    public static void reload(JrLifecycle lifecycle,FacesContext facesContext)
    {
        LOG.log("FacesConfigReloader2.reload invoked");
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
            LOG.log("ServletContext is null");
            return;
        }
        // The cast expects the registered reloader to be of this type, which the base reload
        // checks before delegating.
        FacesConfigReloader2 reloader=(FacesConfigReloader2)jrApplicationAssociate.getFacesConfigReloader();
        if (reloader==null)
        {
            LOG.echo("FacesConfigReloader is null");
            return;
        }
        if (!reloader.checkUpdate()) {
            return;
        }
        LOG.echo("Reloading configuration...");
        // Only lifecycle and associate state are cleared here; listeners and managed beans are
        // left to the listener's reinitialize.
        lifecycle.clearState();
        jrApplicationAssociate.clearState(facesContext);
        reloader.configureListener.reinitialize(servletContext);
    }
}
