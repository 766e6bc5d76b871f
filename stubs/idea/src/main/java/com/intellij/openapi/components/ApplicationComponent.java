// Stand-in for the IDE's application component contract: the IDE creates the component and
// calls initComponent() at start and disposeComponent() at exit.
package com.intellij.openapi.components;

public interface ApplicationComponent {

    void initComponent();

    void disposeComponent();

    String getComponentName();
}
