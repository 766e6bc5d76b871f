// Stand-in for the class-reloading agent's SDK stop watch: stop() traces the time since it was made.
package org.zeroturnaround.javarebel;

public class StopWatch {

    private final Logger logger;
    private final String name;
    private final long start = System.nanoTime();

    StopWatch(Logger logger, String name) {
        this.logger = logger;
        this.name = name;
    }

    public void stop() {
        logger.trace(name + " took " + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
