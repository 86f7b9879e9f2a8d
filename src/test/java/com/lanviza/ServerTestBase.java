/*
 * Sets up each Robolectric test against a fresh LanviZaServer. Before each test it resets
 * LanviZa's static state through reflection, starts the server on its own temporary data folder
 * and points LanviZa at it; after the test it stops the server. Subclasses change settings and
 * call startServer again to restart with other behaviour, then drive AppActivity, whose onCreate
 * begins the session. waitFor is the one helper that advances the main looper: it polls a
 * condition while idling it, and the session helpers build on it to find and read the files the
 * server keeps for each session.
 */
package com.lanviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanviza.crash.CrashHandler;
import com.lanviza.stub.LanviZaServer;
import com.lanviza.util.WindowCallbackWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Starts the server stand-in in a folder of its own for each test, and gives LanviZa a fresh
 * core: its statics live as long as the test JVM.
 */
public abstract class ServerTestBase {
    /**
     * The same token is configured on the server in resetAndStartServer and passed to
     * LanviZa.begin, so by default the session is accepted.
     */
    public static final String TOKEN = "TEST-TOKEN";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected LanviZaServer server;
    protected File dataDir;
    /**
     * Kept as a field so a test can change a property and call startServer again; each new
     * LanviZaServer is built from it as it then stands.
     */
    protected Properties settings = new Properties();
    /**
     * Saved in resetAndStartServer and put back in stopServer.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * An app's activity that begins the session in onCreate, as apps do. Its content is a text
     * and two red boxes, the views tests hide.
     */
    public static class AppActivity extends Activity {
        public TextView redBox;
        public TextView secondBox;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            TextView text = new TextView(this);
            text.setText("App");
            content.addView(text);
            redBox = new TextView(this);
            redBox.setBackgroundColor(0xFFFF0000);
            redBox.setId(4242);
            content.addView(redBox, new FrameLayout.LayoutParams(100, 100));
            secondBox = new TextView(this);
            secondBox.setBackgroundColor(0xFFFF0000);
            secondBox.setId(4343);
            FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(100, 100);
            below.topMargin = 150;
            content.addView(secondBox, below);
            setContentView(content);
            // Runs on every setup of this activity, so each test that builds it starts a session
            // with TOKEN.
            LanviZa.begin(this, TOKEN);
        }
    }

    @Before
    public void resetAndStartServer() throws Exception {
        // Clears the statics that would otherwise carry one test's core, identity, hidden views
        // and crash handler flag into the next; the names must match declared fields, or
        // getDeclaredField throws.
        setStatic(LanviZa.class, "core", null);
        setStatic(LanviZaCore.class, "identityId", null);
        setStatic(LanviZaCore.class, "identityTraits", null);
        ((java.util.Set) getStatic(LanviZaCore.class, "hiddenViewIds")).clear();
        setStatic(CrashHandler.class, "installed", false);
        WindowCallbackWrapper.resumeReporting();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaced so an exception on another thread is printed rather than handed to the handler
        // that was there before; stopServer restores that one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());

        dataDir = folder.newFolder("server");
        // Port 0 lets the server take a free port; endpoint reads the port back through getPort.
        settings.setProperty("port", "0");
        settings.setProperty("dataDir", dataDir.getPath());
        settings.setProperty("tokens", TOKEN);
        // Low video quality is what the touch tests in SessionTest rely on for their halved
        // coordinates.
        settings.setProperty("options", "shake,video-quality=low");
        startServer();
    }

    protected void startServer() throws Exception {
        server = new LanviZaServer(settings);
        server.start();
        // Needed after every restart, because a new server can listen on a different port.
        LanviZa.setServerEndpoint(endpoint());
    }

    protected String endpoint() {
        return "http://localhost:" + server.getPort() + "/services/";
    }

    @After
    public void stopServer() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /**
     * Reads a static field whether or not it is private; passing null as the instance works only
     * for static fields.
     */
    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Idles the main looper until the condition holds, for ten seconds at most.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each wait, so a condition that is already true returns at
        // once without idling; otherwise each round sleeps 20 ms and runs the main looper's
        // pending work, failing with "timed out" once 10000 ms have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void waitForSession() throws Exception {
        waitFor(() -> LanviZa.getSessionUrl() != null);
    }

    protected File sessionDir() {
        String url = LanviZa.getSessionUrl();
        // Takes the last path segment of the session URL as the folder name, so a URL ending in
        // /sessions/abc maps to dataDir/abc; it throws if no session has started.
        return new File(dataDir, url.substring(url.lastIndexOf('/') + 1));
    }

    /**
     * What the server kept in that file of the session, once it holds the text.
     */
    protected String waitForKept(String fileName, String text) throws Exception {
        File file = new File(sessionDir(), fileName);
        // The file is read again after the wait, so the result can hold more than it did when the
        // text first appeared.
        waitFor(() -> file.exists() && read(file).contains(text));
        return read(file);
    }

    protected static String read(File file) throws Exception {
        // Decodes the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
