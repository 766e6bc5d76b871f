/*
 * Holds a license and an optional error message and derives checks from them. A status is valid
 * only with no error, a present license and a license that reports itself valid, and toEither maps
 * that to right or left. evaluationExpiryDays counts the days left on an evaluation license
 * against the current clock.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;

public class LicensingStatus {

  /**
   * Computed in int arithmetic; 86,400,000 fits within int range before widening to long.
   */
  private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;

  public final Licensing.SDKLicenseInfo license;
  public final String error;

  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    this.license = license;
    this.error = error;
  }

  public Either<String, Licensing.SDKLicenseInfo> toEither() {
    if (isValid()) {
      return Either.right(license);
    }
    else {
      // No error but a missing or invalid license yields this generic text.
      return Either.left(hasError() ? error : "You do not have a valid license!");
    }
  }

  public boolean hasLicense() {
    return license != null;
  }

  /**
   * False when there is no license; true only for license types 1, 2 or 3.
   */
  public boolean hasServerLicense() {
    return hasLicense()
        && (2 == license.getLicenseType() ||
            3 == license.getLicenseType() ||
            1 == license.getLicenseType());
  }

  public boolean hasError() {
    return error != null;
  }

  public boolean isValid() {
    return !hasError() && hasLicense() && license.isValid();
  }

  /**
   * Returns null for other license types or without an end date. With 12 hours left, 0 + 1 gives
   * 1, and an end date passed 12 hours ago also gives 1, since long division truncates toward
   * zero.
   */
  public Integer evaluationExpiryDays() {
    int licenseType = license.getLicenseType();
    // 5 is the evaluation license type
    if (5 == licenseType && license.getValidUntil() != null) {
      long current = Calendar.getInstance().getTimeInMillis();
      long validUntil = license.getValidUntil().getTimeInMillis();
      long ms = validUntil - current;
      long days = ms / MS_PER_DAY;
      return (int) (days + 1); // Example, (3days - 1second).dividedByDay -> 2days // We want to have 3...
    }
    return null;
  }

}
