// Stand-in for the debugger-wrapper library's logger factory that prints to standard output.
package com.talnolio.jdi.util.log;

import java.util.function.Consumer;

public class StdOutLoggerFactory implements LoggerFactory {

    public Consumer<String> getLogger(String name) {
        return line -> System.out.println("[" + name + "] " + line);
    }
}
