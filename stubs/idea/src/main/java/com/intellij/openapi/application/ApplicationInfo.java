// Stand-in for the IDE's application info: a plain stand-in IDE name and build.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {

    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    public static ApplicationInfo getInstance() {
        return INSTANCE;
    }

    public String getVersionName() {
        return "Stand-in IDE";
    }

    public BuildNumber getBuild() {
        return new BuildNumber("SI", 1);
    }
}
