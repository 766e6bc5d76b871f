package com.sun.faces.mgbean;

import javax.faces.context.FacesContext;

/**
 * A BeanManager that can drop its bean definitions and reinitialize tracked beans against new
 * ones. The agent's instrumented JSF runtime implements it.
 */
public interface ReinitializableBeanManager
{
    void clearState();

    BeanTracker getBeanTracker();

    void reinitializeBean(String name,Object bean,FacesContext facesContext);
}
