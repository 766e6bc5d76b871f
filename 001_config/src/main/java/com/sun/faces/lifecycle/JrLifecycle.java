package com.sun.faces.lifecycle;

/**
 * A Lifecycle whose state can be dropped before configuration is rebuilt. The agent's
 * instrumented JSF runtime implements it.
 */
public interface JrLifecycle
{
    void clearState();
}
