package com.sun.faces.mgbean;

import java.util.Map;

/**
 * Keeps the managed bean instances that have been created.
 */
public interface BeanTracker
{
    /**
     * Each tracked bean instance, mapped to its bean name.
     */
    Map<Object,String> getAllBeans();
}
