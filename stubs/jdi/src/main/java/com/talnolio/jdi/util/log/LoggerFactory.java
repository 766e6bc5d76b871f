// Stand-in for the debugger-wrapper library's logger factory.
package com.talnolio.jdi.util.log;

import java.util.function.Consumer;

public interface LoggerFactory {

    /** A logger under the given name, taking one line at a time. */
    Consumer<String> getLogger(String name);
}
