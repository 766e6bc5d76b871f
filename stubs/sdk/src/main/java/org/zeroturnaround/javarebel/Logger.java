// Stand-in for the class-reloading agent's SDK logger: echo() and error() reach the console,
// log() and trace() only while tracing is on (system property rebel.log.trace).
package org.zeroturnaround.javarebel;

public class Logger {

    private final String prefix;

    Logger(String prefix) {
        this.prefix = prefix;
    }

    public void echo(String message) {
        System.out.println(prefix + ": " + message);
    }

    public void log(String message) {
        trace(message);
    }

    public void trace(String message) {
        if (isTraceEnabled()) {
            echo(message);
        }
    }

    public void error(Throwable e) {
        System.err.println(prefix + ": " + e);
        e.printStackTrace();
    }

    public boolean isTraceEnabled() {
        return Boolean.getBoolean("rebel.log.trace");
    }

    public StopWatch createStopWatch(String name) {
        return new StopWatch(this, name);
    }
}
