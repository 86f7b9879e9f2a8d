/*
 * Holds process-wide static SDK settings in private fields, each initialised to a fixed default.
 */
package com.lanviza.sdk;

public final class SdkSettings {
    private static boolean started = false;
    private static String packageName = "com.lanviza.sdk";
    private static String buildType = "release";
    private static String sessionId = "";
    /**
     * Starts negative, so it differs from any non-negative version code.
     */
    private static int versionCode = -1;
    private static String appVersion = "";
}
