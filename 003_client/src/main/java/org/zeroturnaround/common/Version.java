package org.zeroturnaround.common;

/**
 * A version as its text gives it; EMPTY stands for none.
 */
public final class Version {

  public static final Version EMPTY = new Version("");

  private final String version;

  public Version(String version) {
    this.version = version;
  }

  public String toString() {
    return version;
  }
}
