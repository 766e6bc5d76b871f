package com.sun.faces.config;

import javax.servlet.ServletContext;

/**
 * A ConfigureListener that can rebuild an application's configuration. The agent's instrumented
 * JSF runtime implements it.
 */
public interface JrConfigureListener
{
    void reinitialize(ServletContext servletContext);
}
