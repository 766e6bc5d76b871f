package com.sun.faces.config;

import javax.servlet.ServletContext;

/**
 * A ConfigManager that can rebuild an application's configuration. The agent's instrumented JSF
 * runtime implements it.
 */
public interface ReinitalizableConfigManager
{
    void reinitialize(ServletContext servletContext);
}
