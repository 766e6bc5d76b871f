package org.zeroturnaround.jrebel.client.config;

/**
 * The client's configuration, which JRebelLicensing keeps beside the licensing it loads.
 */
public class JRebelConfiguration {
}
