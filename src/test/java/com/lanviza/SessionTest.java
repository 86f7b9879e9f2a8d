/*
 * Checks a session end to end. AppActivity begins it against the server, the test records events,
 * touches, logs and identity through LanviZa, and then polls the files the server keeps for that
 * session. Each recording test pauses LanviZa or stops the activity before waiting for events.txt,
 * and each waits with the base class's polling helpers. The last test restarts the server with a
 * different token to show that nothing starts when begin is refused.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServerTestBase {

    @Test
    public void beginStartsASessionAndItsEventsReachTheServer() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();
        // The session URL must point at this server's sessions path, with the port it was given.
        assertTrue(LanviZa.getSessionUrl().startsWith("http://localhost:" + server.getPort() + "/sessions/"));
        String start = read(new File(sessionDir(), "session.txt"));
        assertTrue(start.contains(TOKEN));
        // the build writes its version into the library
        assertTrue(LanviZa.getVersion().matches("\\d+\\.\\d+\\.\\d+"));
        // In session.txt the version must follow an equals sign and end its line.
        assertTrue(start.contains("=" + LanviZa.getVersion() + "\n"));

        LanviZa.addEvent("bought");
        LanviZa.addCheckpoint("level-2");
        LanviZa.setScreenName("Basket");
        LanviZa.log("W", "low stock");
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(51.5);
        LanviZa.updateLocation(location);
        // Recording ends here, with the activity paused and stopped, before events.txt is awaited.
        app.pause().stop();

        String events = waitForKept("events.txt", "bought");
        assertTrue(events.contains(AppActivity.class.getName()));
        assertTrue(events.contains("level-2"));
        assertTrue(events.contains("Basket"));
        assertTrue(events.contains("low stock"));
        assertTrue(events.contains("\"lat\":51.5"));
    }

    @Test
    public void touchesAreRecordedScaledByTheVideoQuality() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();
        long now = SystemClock.uptimeMillis();
        // With video-quality=low set in the base class, this touch at 101, 60 is expected as x 50
        // and y 30: both values are halved, and 50.5 loses its fraction.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 101f, 60f, 0);
        app.get().getWindow().getCallback().dispatchTouchEvent(touch);
        LanviZa.pause();

        String events = waitForKept("events.txt", "\"x\":50");
        assertTrue(events.contains("\"y\":30"));
    }

    @Test
    public void nothingIsRecordedWhilePaused() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();
        LanviZa.pause();
        LanviZa.addEvent("while-paused");
        long now = SystemClock.uptimeMillis();
        // Halved, this touch at 7, 7 would be x 3, which the assert below must not find.
        app.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 7f, 7f, 0));
        LanviZa.resume();
        LanviZa.addEvent("after-resume");
        LanviZa.pause();

        String events = waitForKept("events.txt", "after-resume");
        assertFalse(events.contains("while-paused"));
        assertFalse(events.contains("\"x\":3"));
    }

    @Test
    public void theLogFilterDropsWhatItRefuses() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();
        // The filter keeps every level but D, so only the E message should reach the server.
        LanviZa.setLogEventFilter((level, tag, message) -> !level.equals("D"));
        LanviZa.log("D", "noise");
        LanviZa.log("E", "failure");
        LanviZa.pause();

        assertFalse(waitForKept("events.txt", "failure").contains("noise"));
    }

    @Test
    public void identityGivenBeforeBeginIsSentOnceTheSessionStarts() throws Exception {
        Map traits = new HashMap();
        traits.put(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS, "jane@example.com");
        // The identity is given before any session exists; the base class clears it between tests,
        // so this is the only one set.
        LanviZa.identify("jane", traits);
        Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();

        assertTrue(waitForKept("identity.txt", "jane").contains("jane@example.com"));
        LanviZa.setCorrelationId("order-7");
        // A correlation id set once the session runs is also written to identity.txt.
        waitForKept("identity.txt", "order-7");
    }

    @Test
    public void aRefusedTokenStartsNoSession() throws Exception {
        // The restarted server accepts only another token, while AppActivity still sends TOKEN.
        settings.setProperty("tokens", "ANOTHER-TOKEN");
        server.stop();
        startServer();
        Robolectric.buildActivity(AppActivity.class).setup();
        Thread.sleep(1000);
        waitFor(() -> true);

        assertNull(LanviZa.getSessionUrl());
        // No session folder may appear in the data folder.
        assertEquals(0, dataDir.list().length);
    }
}
