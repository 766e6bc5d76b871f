// Stand-in for the class-reloading agent's SDK logger factory.
package org.zeroturnaround.javarebel;

public class LoggerFactory {

    private static final LoggerFactory INSTANCE = new LoggerFactory();

    public static LoggerFactory getInstance() {
        return INSTANCE;
    }

    public Logger productPrefix(String product) {
        return new Logger("Agent-" + product);
    }
}
