// Stand-in for the IDE's logger: writes to standard error.
package com.intellij.openapi.diagnostic;

public class Logger {

    private final String category;

    private Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public void info(String message) {
        System.err.println("INFO - " + category + " - " + message);
    }
}
