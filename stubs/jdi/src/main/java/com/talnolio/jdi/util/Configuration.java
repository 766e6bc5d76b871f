// Stand-in for the debugger-wrapper library's configuration: the host installs one instance.
package com.talnolio.jdi.util;

import com.talnolio.jdi.util.log.LoggerFactory;

public abstract class Configuration {

    private static volatile Configuration instance;

    public static void setInstance(Configuration configuration) {
        instance = configuration;
    }

    public static Configuration getInstance() {
        return instance;
    }

    public abstract boolean mustResumeDebuggerThread();

    public abstract LoggerFactory getLoggerFactory();

    public abstract String ideIdentification();

    public abstract boolean pumpEvents();
}
