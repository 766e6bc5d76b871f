/*
 * Reads single main-manifest attributes from a jar: the specification title, the specification
 * version as raw text or as a Version, and the implementation version. Each reader opens the jar,
 * reads one value and closes it in finally. It returns null on any failure, including a jar with
 * no manifest, where the null from getManifest throws inside the try and is caught.
 * getJarSpecificationVersion builds on getJarSpecificationVersionString.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;

import org.zeroturnaround.common.Version;

public class JarUtil {

  /**
   * Returns null if the file can't be opened as a jar, or if it lacks a manifest or a
   * Specification-Title attribute.
   */
  public static String getJarSpecificationTitle(File file) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      Attributes manifest = jar.getManifest().getMainAttributes();
      return manifest.getValue(Name.SPECIFICATION_TITLE);
    }
    catch (Exception e) {
      return null;
    }
    finally {
      // jar stays null when the JarFile constructor threw, so there is nothing to close.
      if (jar != null) {
        try {
          jar.close();
        }
        catch (IOException e) {
          // Ignore this one
        }
      }
    }
  }

  /**
   * Null or blank text maps to Version.EMPTY, so callers always get a Version object; for example
   * "  " becomes EMPTY, while "1.2" goes to the Version constructor.
   */
  public static Version getJarSpecificationVersion(File file) {
    String specVer = getJarSpecificationVersionString(file);
    if (specVer == null || "".equals(specVer.trim())) {
      return Version.EMPTY;
    }
    return new Version(specVer);
  }

  public static String getJarSpecificationVersionString(File file) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      Attributes manifest = jar.getManifest().getMainAttributes();
      return manifest.getValue(Name.SPECIFICATION_VERSION);
    }
    catch (Exception e) {
      return null;
    }
    finally {
      if (jar != null) {
        try {
          jar.close();
        }
        catch (IOException e) {
          // Ignore this one
        }
      }
    }

  }

  /**
   * Follows the same open, read and close pattern for Implementation-Version, returning the text
   * unparsed.
   */
  public static String getJarImplementationVersionString(File file) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      Attributes manifest = jar.getManifest().getMainAttributes();
      return manifest.getValue(Name.IMPLEMENTATION_VERSION);
    }
    catch (Exception e) {
      return null;
    }
    finally {
      if (jar != null) {
        try {
          jar.close();
        }
        catch (IOException e) {
          // Ignore this one
        }
      }
    }
  }
}
