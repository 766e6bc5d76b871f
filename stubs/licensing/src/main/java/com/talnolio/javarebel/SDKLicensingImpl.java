// Stand-in for the agent's licensing implementation and the licence server behind it. No licence
// server can be reached here, so it always refuses: every activation, validation and change of
// mode fails with the fault code that fits, and the current license is never valid.
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Licensing;

public class SDKLicensingImpl implements Licensing {

    private static final int INVALID_LICENSE = 3;
    private static final int NO_LICENSE_SERVER = 5;
    private static final int UNREADABLE_FILE = 11;

    public void goOffline(int days) throws ActivationException {
        throw new ActivationException(NO_LICENSE_SERVER, null);
    }

    public void goOnline() throws ActivationException {
        throw new ActivationException(NO_LICENSE_SERVER, null);
    }

    public SDKLicenseInfo activateFromKey(String key) throws ActivationException {
        return validateFromKey(key);
    }

    /** A blank token is invalid as it stands; any other would need the licence server. */
    public SDKLicenseInfo validateFromKey(String key) throws ActivationException {
        throw new ActivationException(key == null || key.trim().isEmpty() ? INVALID_LICENSE : NO_LICENSE_SERVER, null);
    }

    public SDKLicenseInfo activateFromFile(File file) throws ActivationException {
        return validateFromFile(file);
    }

    /** A file that can be read still has nothing to confirm it. */
    public SDKLicenseInfo validateFromFile(File file) throws ActivationException {
        throw new ActivationException(file == null || !file.isFile() || !file.canRead() ? UNREADABLE_FILE : INVALID_LICENSE, null);
    }

    public SDKLicenseInfo getCurrentLicense() {
        return new SDKLicenseInfo(false, 0, null);
    }
}
