package com.lanviza;

public class SdkConstants {
    
    
    public static final String LOG_TAG = "TESTFAIRYSDK";
    public static final String TEST_MODE_TAG = "SDK-TEST";
    

    public static final String BUILD_VERSION = "BUILD_VERSION_TO_REPLACE";
    /**
     * Concatenating two compile-time constants gives a constant: "LanviZa-Agent-" followed by
     * BUILD_VERSION.
     */
    public static final String AGENT_NAME = "LanviZa-Agent-" + BUILD_VERSION;
    public static final String SDK_VERSION = "SDK_VERSION_TO_REPLACE";

}
