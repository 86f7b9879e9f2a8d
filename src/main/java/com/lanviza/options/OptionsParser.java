/*
 * Turns a list of option strings into an Options object: plain words switch single features on,
 * and key=value entries for video quality, screenshot interval and session length go through
 * helpers that map or clamp their values. Unknown strings are ignored and repeats have no extra
 * effect. The context is only checked for null, and without one every video-quality value gives a
 * scale of 1.0.
 */
package com.lanviza.options;

import android.content.Context;
import android.util.Log;

public final class OptionsParser {
    /**
     * Milliseconds, used when the screenshot interval is not a number.
     */
    private static final long defaultScreenshotInterval = 1000L;
    /**
     * Milliseconds, 15 minutes, used when session-length matches neither accepted form.
     */
    private static final long defaultSessionLength = 900000L;

    // JPEG quality values
    private static final int highJpegQuality = 80;
    private static final int mediumJpegQuality = 64;
    private static final int lowJpegQuality = 32;

    /**
     * Bounds in seconds for screenshot-interval; values outside them are clamped, not rejected.
     */
    private static final float minScreenshotIntervalSeconds = 0.5f;
    private static final float maxScreenshotIntervalSeconds = 5.0f;

    private Context context;

    public OptionsParser() {
        this(null);
    }

    public OptionsParser(Context context) {
        this.context = context;
    }

    private static long parseSessionLength(String rawSessionLength) {
        long parsedLength = defaultSessionLength;
        // "30m" gives 30 * 60 * 1000 = 1,800,000 ms; a non-numeric prefix such as "xm" makes
        // Long.valueOf throw NumberFormatException, caught neither here nor in parseOptions.
        if (rawSessionLength.endsWith("m")) {
            final String minutesValue = rawSessionLength.substring(0, rawSessionLength.length() - 1);
            Log.v("BUGSPRITESDK", "Maximum session length is " + minutesValue + " minutes");
            parsedLength = Long.valueOf(minutesValue).longValue() * 60 * 1000;
        } else {
            // "unlimited" maps to -1; any other text keeps the 900000 ms default.
            if (rawSessionLength.equals("unlimited")) {
                parsedLength = -1;
            } else {
                Log.v("BUGSPRITESDK", "Unparsable session-length value '" + rawSessionLength + "'");
            }
        }

        return parsedLength;
    }

    private static int parseJpegQuality(String rawQuality) {
        // Unrecognized values such as "ultra" keep the high quality of 80.
        int parsedQuality = highJpegQuality;
        if (rawQuality.equals("high")) {
            parsedQuality = highJpegQuality;
        } else {
            if (rawQuality.equals("medium")) {
                parsedQuality = mediumJpegQuality;
            } else {
                if (rawQuality.equals("low")) {
                    parsedQuality = lowJpegQuality;
                }
            }
        }

        return parsedQuality;
    }

    private float parseVideoScale(String rawQuality) {
        if (context == null) {
            return 1.0f;
        }

        // Only "high" gives full scale; "medium", "low" and anything else give 0.5.
        float scale = 0.5f;

        if (rawQuality.equals("high")) {
            scale = 1.0f;
        } else {
            scale = 0.5f;
        }
        return scale;
    }

    private static long parseScreenshotInterval(String rawScreenshotInterval) {
        long parsed;
        try {
            // Clamps to 0.5 to 5 seconds before converting: "0.2" gives 500 ms, "2.5" gives 2500
            // ms, "10" gives 5000 ms.
            final float seconds = Math.min(maxScreenshotIntervalSeconds, Math.max(minScreenshotIntervalSeconds, Float.valueOf(rawScreenshotInterval)));
            parsed = (long)(seconds * 1000.0f);
        } catch (NumberFormatException ex) {
            // Non-numeric input such as "fast" falls back to 1000 ms.
            parsed = defaultScreenshotInterval;
        }

        return parsed;
    }

    public final DisplayInfo parseOptions(String[] rawOptions) {
        // Returned as a DisplayInfo, so Options must be that type or a subtype.
        Options options = new Options();

        for (String rawOption : rawOptions) {
            if (rawOption.equals("logcat")) {
                options.setLogcatEnabled(true);
            } else if (rawOption.equals("cpu")) {
                options.setCpuEnabled(true);
            } else if (rawOption.equals("gps")) {
                options.setGpsEnabled(true);
            } else if (rawOption.equals("wifi")) {
                options.setWifiEnabled(true);
            } else if (rawOption.equals("battery")) {
                options.setBatteryEnabled(true);
            } else if (rawOption.equals("network")) {
                options.setNetworkEnabled(true);
            } else if (rawOption.equals("memory")) {
                options.setMemoryEnabled(true);
            } else if (rawOption.equals("mic")) {
                options.setMicrophoneEnabled(true);
            } else if (rawOption.equals("record-audio")) {
                options.setRecordAudioEnabled(true);
            } else if (rawOption.equals("phone-signal")) {
                options.setPhoneSignalEnabled(true);
            } else if (rawOption.equals("hide-user-input")) {
                options.setHideUserInput(true);
            } else if (rawOption.equals("video")) {
                options.setVideoEnabled(true);
            } else if (rawOption.equals("video=wifi")) {
                options.setVideoEnabled(true);
                options.setVideoOnlyWifiEnabled(true);
            } else if (rawOption.equals("video-only-wifi")) {
                options.setVideoOnlyWifiEnabled(true);
            } else if (rawOption.equals("data-only-wifi")) {
                // "data-only-wifi" also sets the video Wi-Fi restriction.
                options.setVideoOnlyWifiEnabled(true);
                options.setDataOnlyWifiEnabled(true);
            } else if (rawOption.equals("shake")) {
                options.setShakeForFeedback(true);
            } else if (rawOption.equals("video-front-camera")) {
                options.setVideoFrontCamera(true);
            } else if (rawOption.equals("record-on-background")) {
                options.setRecordOnBackground(true);
            } else if (rawOption.equals("anonymous")) {
                options.setAnonymousEnabled(true);
            } else if (rawOption.equals("verify-email")) {
                options.setTesterEmailVerifyNeeded(true);
            } else if (rawOption.equals("anr")) {
                options.setAnrEnabled(true);
            } else if (rawOption.startsWith("video-quality=")) {
                // The key length plus one skips the '=', so "video-quality=low" yields "low",
                // which feeds both JPEG quality and scale.
                int videoQualityQualifierLength = "video-quality".length();
                options.setJpegQuality(parseJpegQuality(rawOption.substring(videoQualityQualifierLength  + 1)));
                options.setVideoScale(parseVideoScale(rawOption.substring(videoQualityQualifierLength + 1)));
            } else if (rawOption.startsWith("screenshot-interval=")) {
                int screenshotIntervalQualifierLength = "screenshot-interval".length();
                options.setScreenshotInterval(parseScreenshotInterval(rawOption.substring(screenshotIntervalQualifierLength + 1)));
            } else if (rawOption.startsWith("session-length=")) {
                // Same slicing: "session-length=30m" passes "30m".
                int sessionLengthQualifierLength = "session-length".length();
                options.setSessionLengthCap(parseSessionLength(rawOption.substring(sessionLengthQualifierLength + 1)));
            }
        }

        return options;
    }
}
