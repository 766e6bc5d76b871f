package com.sun.faces.application;

/**
 * An InitFacesContext that can make itself the current FacesContext. The agent's instrumented
 * JSF runtime implements it.
 */
public interface JrInitFacesContext
{
    void setToCurrentInstance();
}
