/*
 * Exposes each capture setting through its own getter, so recording code asks for a value instead
 * of parsing the option string. getJpegQuality returns an int, getVideoScale a float, and
 * getSessionLengthCap and getScreenshotInterval longs; every other getter is a boolean switch for
 * one capture source or behaviour.
 */
package com.lanviza.options;

/**
 * The session's capture settings, as OptionsParser reads them from the server's option string.
 */
public interface DisplayInfo {

    int getJpegQuality();

    float getVideoScale();

    boolean getLogcatEnabled();

    boolean getMemoryEnabled();

    boolean getVideoEnabled();

    boolean getVideoOnlyWifiEnabled();

    boolean getDataOnlyWifiEnabled();

    boolean getCpuEnabled();

    boolean getMicrophoneEnabled();

    boolean getRecordAudioEnabled();

    boolean getPhoneSignalEnabled();

    boolean getGpsEnabled();

    boolean getWifiEnabled();

    boolean getBatteryEnabled();

    boolean getNetworkEnabled();

    boolean getShakeForFeedback();

    boolean getVideoFrontCamera();

    boolean getAnrEnabled();

    long getSessionLengthCap();

    boolean getHideUserInput();

    boolean getRecordOnBackground();

    boolean getAnonymousEnabled();

    boolean getTesterEmailVerifyNeeded();

    long getScreenshotInterval();
}
