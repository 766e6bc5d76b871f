package com.sun.faces.application;

/**
 * An Application whose system event listeners can be dropped before configuration is rebuilt.
 * The agent's instrumented JSF runtime implements it.
 */
public interface JrApplication
{
    void unsubscribeEventListeners();
}
