/*
 * A mutable holder for the capture settings. Each setter writes one field, and the matching
 * DisplayInfo getter returns that field unchanged, with no validation and no link between fields.
 * OptionsParser.parseOptions creates a new instance for each call and applies the setters in the
 * order the option tokens appear. It returns the object typed as DisplayInfo, so code that keeps
 * that type sees only the getters. Values such as the -1 session cap or a clamped screenshot
 * interval arrive already shaped by the parser.
 */
package com.lanviza.options;

/**
 * Holds the capture settings and exposes them through DisplayInfo. Every flag starts off, so a
 * feature is recorded only if something turns it on.
 */
public final class Options implements DisplayInfo {
    /**
     * 80 matches the parser's "high" quality, so an option list without video-quality behaves as
     * high.
     */
    private int jpegQuality = 80;
    /**
     * Full-size scale. With a Context, the parser replaces it with 0.5 for any video-quality word
     * other than "high"; without one it always writes 1.0.
     */
    private float videoScale = 1.0F;
    private boolean logcatEnabled = false;
    private boolean memoryEnabled = false;
    /**
     * Independent of videoOnlyWifiEnabled: "video-only-wifi" and "data-only-wifi" set that flag
     * while leaving this one false, so the Wi-Fi restriction can be on with video off. Only
     * "video=wifi" sets both.
     */
    private boolean videoEnabled = false;
    private boolean videoOnlyWifiEnabled = false;
    /**
     * The parser sets this only together with videoOnlyWifiEnabled, but nothing in this class
     * enforces that pairing.
     */
    private boolean dataOnlyWifiEnabled = false;
    private boolean cpuEnabled = false;
    private boolean phoneSignalEnabled = false;
    private boolean gpsEnabled = false;
    private boolean wifiEnabled = false;
    /**
     * Separate from recordAudioEnabled: "mic" sets this flag and "record-audio" sets the other, so
     * either can be on alone.
     */
    private boolean microphoneEnabled = false;
    private boolean recordAudioEnabled = false;
    private boolean batteryEnabled = false;
    private boolean networkEnabled = false;
    private boolean shakeForFeedback = false;
    private boolean videoFrontCamera = false;
    private boolean hideUserInput = false;
    private boolean recordOnBackground = false;
    private boolean anonymousEnabled = false;
    private boolean testerEmailVerifyNeeded = false;
    private boolean anrEnabled = false;

    /**
     * Session length cap in milliseconds: 900000 is 15 minutes (15 * 60 * 1000). The parser may
     * store -1 here for "unlimited", so a reader must not treat this as a plain positive duration.
     */
    private long sessionLengthCap = 900000L;
    /**
     * Milliseconds between screenshots. 1000 is one per second, the same value the parser falls
     * back to for an interval it cannot read.
     */
    private long screenshotInterval = 1000L;

    /**
     * Not range-checked. When the parser set it, the value is 80, 64 or 32; otherwise it is the
     * default of 80.
     */
    @Override
    public final int getJpegQuality() { return this.jpegQuality; }

    @Override
    public final boolean getLogcatEnabled() {
        return this.logcatEnabled;
    }

    @Override
    public final boolean getMemoryEnabled() {
        return this.memoryEnabled;
    }

    @Override
    public final boolean getVideoEnabled() {
        return this.videoEnabled;
    }

    @Override
    public final boolean getVideoOnlyWifiEnabled() {
        return videoOnlyWifiEnabled;
    }

    /**
     * Can be true while getVideoOnlyWifiEnabled is false if a caller other than the parser uses
     * the setters.
     */
    @Override
    public final boolean getDataOnlyWifiEnabled() { return dataOnlyWifiEnabled; }

    @Override
    public final boolean getCpuEnabled() {
        return this.cpuEnabled;
    }

    @Override
    public final boolean getMicrophoneEnabled() { return this.microphoneEnabled; }

    @Override
    public final boolean getRecordAudioEnabled() { return this.recordAudioEnabled; }

    @Override
    public final boolean getPhoneSignalEnabled() {
        return this.phoneSignalEnabled;
    }

    @Override
    public final boolean getGpsEnabled() {
        return this.gpsEnabled;
    }

    @Override
    public final boolean getWifiEnabled() {
        return this.wifiEnabled;
    }

    @Override
    public final boolean getBatteryEnabled() {
        return this.batteryEnabled;
    }

    @Override
    public final boolean getNetworkEnabled() {
        return this.networkEnabled;
    }

    @Override
    public final boolean getShakeForFeedback() {
        return this.shakeForFeedback;
    }

    @Override
    public final boolean getVideoFrontCamera() {
        return this.videoFrontCamera;
    }

    @Override
    public final boolean getAnrEnabled() {
        return anrEnabled;
    }

    /**
     * May return -1 for "unlimited", so a caller that compares elapsed time against this needs to
     * test for -1 first. Otherwise the value is in milliseconds, for example 1800000 for "30m".
     */
    @Override
    public final long getSessionLengthCap() { return this.sessionLengthCap; }

    @Override
    public final boolean getHideUserInput() {
        return this.hideUserInput;
    }

    @Override
    public final boolean getRecordOnBackground() {
        return this.recordOnBackground;
    }

    @Override
    public final boolean getAnonymousEnabled() {
        return this.anonymousEnabled;
    }

    @Override
    public final boolean getTesterEmailVerifyNeeded() {
        return this.testerEmailVerifyNeeded;
    }

    /**
     * No range check is made here. The parser only ever passes 80, 64 or 32.
     */
    public final void setJpegQuality(int quality) {
        this.jpegQuality = quality;
    }

    /**
     * Stored as given. The parser passes 1.0 or 0.5.
     */
    public final void setVideoScale(float scale) {
        this.videoScale = scale;
    }

    /**
     * 1.0 or 0.5 when set through the parser. Any other float passed to setVideoScale is returned
     * as is.
     */
    @Override
    public final float getVideoScale() {
        return this.videoScale;
    }

    public final void setLogcatEnabled(boolean shouldEnableLogcat) {
        this.logcatEnabled = shouldEnableLogcat;
    }

    public final void setMemoryEnabled(boolean shouldEnableMemory) {
        this.memoryEnabled = shouldEnableMemory;
    }

    public final void setVideoEnabled(boolean shouldEnableVideo) {
        this.videoEnabled = shouldEnableVideo;
    }

    /**
     * Leaves videoEnabled untouched, so this alone does not turn video recording on.
     */
    public final void setVideoOnlyWifiEnabled(boolean shouldEnableVideoOnlyWifi) {
        this.videoOnlyWifiEnabled = shouldEnableVideoOnlyWifi;
    }

    /**
     * Sets only this flag. The parser makes the matching setVideoOnlyWifiEnabled call itself, and
     * a direct caller must do the same to keep the two flags consistent.
     */
    public final void setDataOnlyWifiEnabled(boolean shouldEnableDataOnlyWifi) {
        this.dataOnlyWifiEnabled = shouldEnableDataOnlyWifi;
    }

    public final void setCpuEnabled(boolean shouldEnableCpu) {
        this.cpuEnabled = shouldEnableCpu;
    }

    public final void setPhoneSignalEnabled(boolean shouldEnablePhoneSignal) {
        this.phoneSignalEnabled = shouldEnablePhoneSignal;
    }

    public final void setGpsEnabled(boolean shouldEnableGps) {
        this.gpsEnabled = shouldEnableGps;
    }

    public final void setWifiEnabled(boolean shouldEnableWifi) {
        this.wifiEnabled = shouldEnableWifi;
    }

    public final void setMicrophoneEnabled(boolean shouldEnableMicrophone) { this.microphoneEnabled = shouldEnableMicrophone; }

    public final void setRecordAudioEnabled(boolean shouldEnableRecordAudio) { this.recordAudioEnabled = shouldEnableRecordAudio; }

    public final void setBatteryEnabled(boolean shouldEnableBattery) {
        this.batteryEnabled = shouldEnableBattery;
    }

    public final void setNetworkEnabled(boolean shouldEnableNetwork) {
        this.networkEnabled = shouldEnableNetwork;
    }

    /**
     * Accepts -1 as the "unlimited" marker from the parser. No other value is checked.
     */
    public final void setSessionLengthCap(long maxSessionLength) {
        this.sessionLengthCap = maxSessionLength;
    }

    public final void setShakeForFeedback(boolean shouldShakeForFeedback) {
        this.shakeForFeedback = shouldShakeForFeedback;
    }

    public final void setVideoFrontCamera(boolean shouldVideoFrontCamera) {
        this.videoFrontCamera = shouldVideoFrontCamera;
    }

    public final void setHideUserInput(boolean shouldHideUserInput) {
        this.hideUserInput = shouldHideUserInput;
    }

    public final void setRecordOnBackground(boolean shouldRecordOnBackground) {
        this.recordOnBackground = shouldRecordOnBackground;
    }

    public final void setAnonymousEnabled(boolean shouldBeAnonymous) {
        this.anonymousEnabled = shouldBeAnonymous;
    }

    public final void setTesterEmailVerifyNeeded(boolean isTesterEmailVerifyNeeded) {
        this.testerEmailVerifyNeeded = isTesterEmailVerifyNeeded;
    }

    /**
     * Like the other flag setters, this only stores the value. The last call wins, and a repeated
     * "anr" token just sets true again.
     */
    public final void setAnrEnabled(boolean shouldEnableAnr) {
        this.anrEnabled = shouldEnableAnr;
    }

    /**
     * In milliseconds. Through the parser it lies in 500..5000, for example "2" gives 2000. A
     * non-numeric value, or no screenshot-interval option at all, leaves 1000.
     */
    @Override
    public final long getScreenshotInterval() { return this.screenshotInterval; }
    /**
     * Stored as given. The parser clamps the value to 500..5000 ms before calling.
     */
    public final void setScreenshotInterval(long intervalMillis) { this.screenshotInterval = intervalMillis; }

    /**
     * Debug text of the stored settings. videoScale and videoFrontCamera are not part of it, so a
     * log line cannot confirm those two.
     */
    @Override
    public final String toString() {
        // The arguments follow the 22 placeholders one-to-one and in the same order. A new field
        // needs a placeholder and an argument at matching positions; too few arguments makes
        // String.format throw, and a misplaced one labels values wrongly. %d formats both the int
        // quality and the two longs, so an unlimited cap prints as sessionLengthCap=-1.
        return  String.format("Options{jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, videoEnabled=%b, videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, cpuEnabled=%b, phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, microphoneEnabled=%b, batteryEnabled=%b, networkEnabled=%b, sessionLengthCap=%d,screenshotInterval=%d, shakeForFeedback=%b, hideUserInput=%b, recordOnBackground=%b, anonymousEnabled=%b, testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b}", this.jpegQuality, this.logcatEnabled, this.memoryEnabled, this.videoEnabled, this.videoOnlyWifiEnabled, dataOnlyWifiEnabled, this.cpuEnabled, this.phoneSignalEnabled, this.gpsEnabled, this.wifiEnabled, this.microphoneEnabled, this.batteryEnabled, this.networkEnabled, this.sessionLengthCap, screenshotInterval, this.shakeForFeedback, this.hideUserInput, this.recordOnBackground, this.anonymousEnabled, this.testerEmailVerifyNeeded, this.anrEnabled, this.recordAudioEnabled);
    }
}
