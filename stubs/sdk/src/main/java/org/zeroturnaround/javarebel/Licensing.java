// Stand-in for the class-reloading agent's SDK licensing interface, with the members that its
// callers use.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Calendar;

public interface Licensing {

    void goOffline(int days) throws ActivationException;

    void goOnline() throws ActivationException;

    SDKLicenseInfo activateFromKey(String key) throws ActivationException;

    SDKLicenseInfo validateFromKey(String key) throws ActivationException;

    SDKLicenseInfo activateFromFile(File file) throws ActivationException;

    SDKLicenseInfo validateFromFile(File file) throws ActivationException;

    SDKLicenseInfo getCurrentLicense() throws ExpiredLicenseException;

    class ActivationException extends Exception {

        private final int faultCode;
        private final String faultString;

        public ActivationException(int faultCode, String faultString) {
            super("Fault " + faultCode + (faultString == null ? "" : ": " + faultString));
            this.faultCode = faultCode;
            this.faultString = faultString;
        }

        public int getFaultCode() {
            return faultCode;
        }

        public String getFaultString() {
            return faultString;
        }
    }

    class ExpiredLicenseException extends Exception {

        private final SDKLicenseInfo licenseInfo;

        public ExpiredLicenseException(SDKLicenseInfo licenseInfo) {
            this.licenseInfo = licenseInfo;
        }

        public SDKLicenseInfo getLicenseInfo() {
            return licenseInfo;
        }
    }

    class SDKLicenseInfo {

        private final boolean valid;
        private final int licenseType;
        private final Calendar validUntil;

        public SDKLicenseInfo(boolean valid, int licenseType, Calendar validUntil) {
            this.valid = valid;
            this.licenseType = licenseType;
            this.validUntil = validUntil;
        }

        public boolean isValid() {
            return valid;
        }

        public int getLicenseType() {
            return licenseType;
        }

        public Calendar getValidUntil() {
            return validUntil;
        }
    }
}
