// Stand-in for the class-reloading agent's SDK view of a servlet context: the agent makes the
// container's servlet context implement it.
package org.zeroturnaround.javarebel;

public interface RebelServletContext {

    String getRealPath(String path);
}
