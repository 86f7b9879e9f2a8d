/*
 * Checks how OptionsParser turns option strings into a DisplayInfo, with the Robolectric
 * application as its context. Flags are switched on by name, video quality maps to a JPEG quality
 * and a scale, and screenshot interval and session length are parsed, bounded or left at their
 * defaults. parse builds a new parser for each call, so no setting carries over between calls.
 */
package com.lanviza.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsParserTest {

    private static DisplayInfo parse(String... options) {
        return new OptionsParser(RuntimeEnvironment.getApplication()).parseOptions(options);
    }

    @Test
    public void eachOptionTurnsOnItsSetting() {
        DisplayInfo none = parse();
        // With no options every flag checked here is off.
        assertFalse(none.getLogcatEnabled() || none.getShakeForFeedback() || none.getVideoEnabled());

        DisplayInfo all = parse("logcat", "cpu", "gps", "wifi", "battery", "network", "memory", "mic", "record-audio",
                "phone-signal", "hide-user-input", "video", "shake", "video-front-camera", "record-on-background",
                "anonymous", "verify-email", "anr", "data-only-wifi", "unknown-option");
        assertTrue(all.getLogcatEnabled() && all.getCpuEnabled() && all.getGpsEnabled() && all.getWifiEnabled());
        assertTrue(all.getBatteryEnabled() && all.getNetworkEnabled() && all.getMemoryEnabled() && all.getMicrophoneEnabled());
        assertTrue(all.getRecordAudioEnabled() && all.getPhoneSignalEnabled() && all.getHideUserInput() && all.getVideoEnabled());
        assertTrue(all.getShakeForFeedback() && all.getVideoFrontCamera() && all.getRecordOnBackground() && all.getAnonymousEnabled());
        assertTrue(all.getTesterEmailVerifyNeeded() && all.getAnrEnabled());
        // data only on wifi implies video only on wifi
        assertTrue(all.getDataOnlyWifiEnabled() && all.getVideoOnlyWifiEnabled());
        // video=wifi turns video on and limits it to wifi.
        assertTrue(parse("video=wifi").getVideoEnabled() && parse("video=wifi").getVideoOnlyWifiEnabled());
    }

    @Test
    public void videoQualitySetsJpegQualityAndScale() {
        // Without the option the quality is 80, the same as high.
        assertEquals(80, parse().getJpegQuality());
        assertEquals(80, parse("video-quality=high").getJpegQuality());
        assertEquals(1.0f, parse("video-quality=high").getVideoScale(), 0f);
        assertEquals(64, parse("video-quality=medium").getJpegQuality());
        assertEquals(0.5f, parse("video-quality=medium").getVideoScale(), 0f);
        assertEquals(32, parse("video-quality=low").getJpegQuality());
        // A capital H still gives 80, which is also the default.
        assertEquals(80, parse("video-quality=High").getJpegQuality());
        // without a context the scale stays full
        assertEquals(1.0f, new OptionsParser().parseOptions(new String[]{"video-quality=low"}).getVideoScale(), 0f);
        // the last one counts
        assertEquals(32, parse("video-quality=high", "video-quality=low").getJpegQuality());
    }

    @Test
    public void screenshotIntervalIsClampedToHalfASecondToFiveSeconds() {
        assertEquals(1000, parse().getScreenshotInterval());
        // Seconds become milliseconds: 2 gives 2000.
        assertEquals(2000, parse("screenshot-interval=2").getScreenshotInterval());
        // 0.1 seconds would be 100 ms and is raised to the 500 ms floor; 10 seconds is cut to the
        // 5000 ms ceiling.
        assertEquals(500, parse("screenshot-interval=0.1").getScreenshotInterval());
        assertEquals(5000, parse("screenshot-interval=10").getScreenshotInterval());
        // A value that is not a number keeps the 1000 ms default.
        assertEquals(1000, parse("screenshot-interval=often").getScreenshotInterval());
    }

    @Test
    public void sessionLengthIsInMinutesOrUnlimited() {
        assertEquals(900000, parse().getSessionLengthCap());
        // Minutes become milliseconds: 30m is 30 × 60000 = 1800000, and the default of 900000 is
        // 15 minutes.
        assertEquals(1800000, parse("session-length=30m").getSessionLengthCap());
        assertEquals(-1, parse("session-length=unlimited").getSessionLengthCap());
        // An hour suffix is not accepted and leaves the default.
        assertEquals(900000, parse("session-length=2h").getSessionLengthCap());
    }
}
