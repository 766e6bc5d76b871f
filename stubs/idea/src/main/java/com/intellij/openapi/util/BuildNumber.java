// Stand-in for the IDE's build number.
package com.intellij.openapi.util;

public class BuildNumber {

    private final String productCode;
    private final int build;

    public BuildNumber(String productCode, int build) {
        this.productCode = productCode;
        this.build = build;
    }

    public String asString() {
        return productCode + "-" + build;
    }
}
