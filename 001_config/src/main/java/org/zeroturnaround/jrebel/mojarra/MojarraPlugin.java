package org.zeroturnaround.jrebel.mojarra;

/**
 * The Mojarra plug-in's switches.
 */
public class MojarraPlugin
{
    /**
     * Whether class directories are scanned and watched for annotated classes. On by default; the
     * host may turn it off.
     */
    public static boolean ANNOTATION_SCAN=true;
}
