package com.sun.faces.application;

import com.sun.faces.config.FacesConfigReloader;

import javax.faces.context.FacesContext;

/**
 * An ApplicationAssociate that holds the application's FacesConfigReloader and can drop its own
 * configuration state. The agent's instrumented JSF runtime implements it.
 */
public interface JrApplicationAssociate
{
    FacesConfigReloader getFacesConfigReloader();

    void setFacesConfigReloader(FacesConfigReloader reloader);

    void clearState(FacesContext facesContext);
}
