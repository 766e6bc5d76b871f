/*
 * Runs the client against real arguments. It prints the jar's manifest title and version, then
 * builds JRebelLicensing over that jar and prints the status, a token activation and a
 * license-file validation, each shown as an Either's text. Going offline is tried last, and its
 * ActivationException is turned into a message by extractMessage instead of ending the program.
 */
package examples;

import java.io.File;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.util.JarUtil;
import org.zeroturnaround.javarebel.Licensing.ActivationException;

/**
 * Uses 003_client as a caller would: args are the agent's jar, a license token and a license file.
 */
public class ClientExample {

    public static void main(String[] args) {
        // All three arguments must be present. Each one is read only at its own step, so a missing
        // token or file shows up after the earlier lines are printed.
        File jar = new File(args[0]);
        System.out.println("jar: " + JarUtil.getJarSpecificationTitle(jar) + " " + JarUtil.getJarSpecificationVersion(jar));
        JRebelLicensing licensing = new JRebelLicensing(new JRebelConfiguration(), jar, ClientExample.class.getClassLoader());
        System.out.println("licensing status: " + licensing.getLicensingStatus().toEither());
        System.out.println("activate token: " + licensing.activateLicenseToken(args[1]));
        System.out.println("validate file: " + licensing.validateLicenseFile(new File(args[2])));
        try {
            licensing.goOffline();
            System.out.println("offline");
        } catch (ActivationException e) {
            System.out.println("go offline: " + licensing.extractMessage(e));
        }
    }
}
