/*
 * Tests JRebelLicensing, which loads its licensing classes from the jar named by the licensing.jar
 * system property, together with LicensingStatus and JarUtil. No call reaches a license server in
 * these tests. Each token, file and offline or online request is refused, either as an Either's
 * Left carrying a message or as an ActivationException carrying a fault code.
 */
package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.util.JarUtil;

public class JRebelLicensingTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * If licensing.jar is unset, new File(null) throws, so every test fails while the class is being
   * constructed.
   */
  private final File jar = new File(System.getProperty("licensing.jar"));

  private JRebelLicensing licensing() {
    return new JRebelLicensing(new JRebelConfiguration(), jar, getClass().getClassLoader());
  }

  /**
   * Checks both the side and the exact message, since several refusals differ only in text.
   */
  private static void assertLeft(String message, Either<String, SDKLicenseInfo> result) {
    assertTrue(result.isLeft());
    assertEquals(message, result.getLeft());
  }

  @Test
  public void loadsLicensingFromJarOnly() {
    assertNotNull(licensing());
    try {
      // A missing jar makes the constructor throw a RuntimeException caused by
      // ClassNotFoundException, even though a class loader is supplied. The licensing classes must
      // come from the jar.
      new JRebelLicensing(new JRebelConfiguration(), new File(temp.getRoot(), "missing.jar"), getClass().getClassLoader());
      fail();
    }
    catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
  }

  @Test
  public void tokensAndFilesAreRefusedWithTheTableMessage() throws Exception {
    JRebelLicensing licensing = licensing();
    // A blank token is refused as invalid without contacting anything; a non-blank one fails on
    // the connection.
    assertLeft("Invalid license", licensing.activateLicenseToken(" "));
    assertLeft("Error connecting to license server", licensing.validateLicenseToken("token"));
    File missing = new File(temp.getRoot(), "missing.lic");
    assertLeft("The provided License file does not exist or is unreadable", licensing.activateLicenseFile(missing));
    // An existing but empty license file is read and rejected as invalid, unlike the missing file
    // above.
    assertLeft("Invalid license", licensing.validateLicenseFile(temp.newFile("license.lic")));
  }

  @Test
  public void goingOfflineOrOnlineNeedsTheLicenseServer() {
    JRebelLicensing licensing = licensing();
    // Runs goOffline() and goOffline(7) in turn; both must throw with fault code 5.
    for (int days : new int[] {0, 7}) {
      try {
        if (days == 0) licensing.goOffline(); else licensing.goOffline(days);
        fail();
      }
      catch (ActivationException e) {
        assertEquals(5, e.getFaultCode());
      }
    }
    try {
      licensing.goOnline();
      fail();
    }
    catch (ActivationException e) {
      assertEquals(5, e.getFaultCode());
    }
  }

  @Test
  public void statusHasNoValidLicense() {
    LicensingStatus status = licensing().getLicensingStatus();
    assertFalse(status.isValid());
    // A fresh instance has no license, so toEither gives the default message.
    assertLeft("You do not have a valid license!", status.toEither());
  }

  @Test
  public void extractMessagePrefersFaultString() {
    JRebelLicensing licensing = licensing();
    // A fault string, when present, is returned as it is.
    assertEquals("from server", licensing.extractMessage(new ActivationException(3, "from server")));
    assertEquals("The license has expired", licensing.extractMessage(new ActivationException(9, null)));
    // Without a fault string, code 9 has an entry of its own, while 42 has none and gets a generic
    // text holding the code and the null string.
    assertEquals("Error(42) occured: null", licensing.extractMessage(new ActivationException(42, null)));
  }

  private static SDKLicenseInfo license(boolean valid, int type, int daysLeft) {
    // The licence runs until daysLeft days from now.
    Calendar until = Calendar.getInstance();
    until.add(Calendar.DAY_OF_MONTH, daysLeft);
    return new SDKLicenseInfo(valid, type, until);
  }

  @Test
  public void licensingStatusRules() {
    SDKLicenseInfo valid = license(true, 5, 3);
    assertTrue(new LicensingStatus(valid, null).toEither().isRight());
    // A message makes the result a Left with that message even when the license itself is valid.
    assertLeft("expired", new LicensingStatus(valid, "expired").toEither());
    assertLeft("You do not have a valid license!", new LicensingStatus(null, null).toEither());
    assertFalse(new LicensingStatus(null, null).hasServerLicense());
    for (int type = 0; type <= 5; type++) {
      // Among types 0 to 5, only types 1 to 3 count as server licenses.
      assertEquals(type >= 1 && type <= 3, new LicensingStatus(license(true, type, 1), null).hasServerLicense());
    }
    // Type 5 with an end date two days ahead gives 3, one above the days added. Type 4 gives null,
    // as does a missing end date.
    assertEquals(Integer.valueOf(3), new LicensingStatus(license(true, 5, 2), null).evaluationExpiryDays());
    assertNull(new LicensingStatus(license(true, 4, 2), null).evaluationExpiryDays());
    assertNull(new LicensingStatus(new SDKLicenseInfo(true, 5, null), null).evaluationExpiryDays());
  }

  @Test
  public void jarUtilReadsManifest() throws Exception {
    // Title, specification version and implementation version are read from the jar's manifest.
    assertEquals("Class-reloading agent (stand-in)", JarUtil.getJarSpecificationTitle(jar));
    assertEquals("1.0.0", JarUtil.getJarSpecificationVersion(jar).toString());
    assertEquals("1.0.0-stand-in", JarUtil.getJarImplementationVersionString(jar));
    File notAJar = temp.newFile("not.jar");
    assertNull(JarUtil.getJarSpecificationTitle(notAJar));
    assertNull(JarUtil.getJarImplementationVersionString(notAJar));
    // A file that is not a jar gives null texts and the shared Version.EMPTY instance for the
    // version, not an exception.
    assertSame(Version.EMPTY, JarUtil.getJarSpecificationVersion(notAJar));
    File bare = temp.newFile("bare.jar");
    // A jar whose manifest is empty behaves like the non-jar for title and version.
    new JarOutputStream(new FileOutputStream(bare), new Manifest()).close();
    assertNull(JarUtil.getJarSpecificationTitle(bare));
    assertSame(Version.EMPTY, JarUtil.getJarSpecificationVersion(bare));
  }
}
