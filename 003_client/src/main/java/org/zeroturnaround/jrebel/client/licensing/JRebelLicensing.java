/*
 * Loads a licensing implementation from a given jar through its own class loader when constructed,
 * then offers offline and online switching, token and file activation or validation, and a status
 * query. Each activate or validate method passes a small ActivationAction callback to
 * doActivationAction. That method turns the outcome into an Either, with a valid license on the
 * right or an error message on the left. Thrown ActivationExceptions become text through
 * extractMessage, while getLicensingStatus wraps the current license in a LicensingStatus instead.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelLicensing {

  private static final String MSG_LICENSE_EXPIRED = "Your JRebel license has expired!";
  private static final String MSG_NO_VALID_LICENSE = "You do not have a valid license!";

  private final Licensing licensing;
  private final JRebelConfiguration config;
  private final File jrebelJar;

  /**
   * The jar is used at once, so construction fails with a RuntimeException if its path can't
   * become a URL or the implementation class can't be loaded or instantiated.
   */
  public JRebelLicensing(JRebelConfiguration config, File jrebelJar, ClassLoader parent) {
    this.config = config;
    this.jrebelJar = jrebelJar;
    this.licensing = loadLicensingImpl(createLicensingCL(parent));
  }

  private ClassLoader createLicensingCL(ClassLoader parent) {
    try {
      // URLClassLoader asks parent first, so a Licensing type visible to parent is the same class
      // the loaded implementation sees, which lets the cast in loadLicensingImpl succeed.
      return new URLClassLoader(new URL[] {jrebelJar.toURI().toURL()}, parent);
    }
    catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  private Licensing loadLicensingImpl(ClassLoader classLoader) {
    try {
      Class<?> clazz = classLoader.loadClass("com.talnolio.javarebel.SDKLicensingImpl");
      // Class.newInstance needs an accessible no-argument constructor; any failure here, including
      // a ClassCastException from the cast, is wrapped in a RuntimeException.
      return (Licensing) clazz.newInstance();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void goOffline() throws ActivationException {
    // Defaults to one day offline.
    goOffline(1);
  }

  public void goOffline(int days) throws ActivationException {
    licensing.goOffline(days);
  }

  public void goOnline() throws ActivationException {
    licensing.goOnline();
  }

  /**
   * The result is right only when activation returns without an exception and the license reports
   * itself valid; otherwise it is left with a message.
   */
  public Either<String, SDKLicenseInfo> activateLicenseToken(final String licenseToken) {
    return doActivationAction(new ActivationAction<String>() {

      public SDKLicenseInfo activate(String license) throws ActivationException {
        return licensing.activateFromKey(license);
      }
    }, licenseToken);
  }

  public Either<String, SDKLicenseInfo> validateLicenseToken(final String licenseToken) {
    return doActivationAction(new ActivationAction<String>() {

      public SDKLicenseInfo activate(String license) throws ActivationException {
        return licensing.validateFromKey(license);
      }
    }, licenseToken);
  }

  public Either<String, SDKLicenseInfo> activateLicenseFile(final File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {

      public SDKLicenseInfo activate(File license) throws ActivationException {
        return licensing.activateFromFile(license);
      }
    }, licenseFile);
  }

  public Either<String, SDKLicenseInfo> validateLicenseFile(final File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {

      public SDKLicenseInfo activate(File license) throws ActivationException {
        return licensing.validateFromFile(license);
      }
    }, licenseFile);
  }

  /**
   * The error stays null only for a valid license, and an expired license still reaches the status
   * through the info carried by the exception.
   */
  public LicensingStatus getLicensingStatus() {
    try {
      SDKLicenseInfo license = licensing.getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      }
      else {
        return new LicensingStatus(license, MSG_NO_VALID_LICENSE);
      }
    }
    catch (ExpiredLicenseException e) {
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    }
  }

  /**
   * Only ActivationException is caught, so other runtime exceptions from the implementation
   * propagate. An invalid license returned without an exception gets the fixed text "Not a valid
   * license" rather than a mapped fault message.
   */
  private <T> Either<String, SDKLicenseInfo> doActivationAction(ActivationAction<T> action, T licensInput) {
    try {
      SDKLicenseInfo license = action.activate(licensInput);
      if (license.isValid()) {
        return Either.right(license);
      }
      else {
        return Either.left("Not a valid license");
      }
    }
    catch (ActivationException e) {
      return Either.left(extractMessage(e));
    }
  }

  /**
   * Can also format ActivationExceptions from goOffline and goOnline, which propagate from those
   * methods unmapped.
   */
  public String extractMessage(ActivationException e) {
    if (e.getFaultString() != null) {
      return e.getFaultString();
    }

    // Reached only when the fault string is null; for example, code 5 gives "Error connecting to
    // license server", and codes outside 1 to 11 fall to default.
    switch (e.getFaultCode()) {
      case 1:
        return "Error saving temproary file";
      case 2:
        return "Error saving license file";
      case 3:
        return "Invalid license";
      case 4:
        return "Error saving properties file";
      case 5:
        return "Error connecting to license server";
      case 6:
        return "License server not configured?";
      case 7:
        return "Invalid license code";
      case 8:
        return "Unable to connect to myJRebel";
      case 9:
        return "The license has expired";
      case 10:
        return "The myJRebel license has been activated too many times, please contact support";
      case 11:
        return "The provided License file does not exist or is unreadable";
      default:
        return "Error(" + e.getFaultCode() + ") occured: " + e.getFaultString();
    }
  }

  /**
   * Lets doActivationAction handle both String tokens and File inputs with one try/catch, T being
   * the input type.
   */
  private static interface ActivationAction<T> {

    public SDKLicenseInfo activate(T license) throws ActivationException;
  }

}
