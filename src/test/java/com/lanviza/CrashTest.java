/*
 * Robolectric tests of crash reporting against the test server from ServerTestBase. They crash
 * threads during and before a session and resend stored reports after a simulated restart. They
 * also drive StackTraceSender and GlobalCrashHandler directly and check which ReportUploader
 * answers count as success. Each test that crashes a thread first calls installPreviousHandler, so
 * it can see whether the library passes the exception on to the handler that was there before it.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.crash.GlobalCrashHandler;
import com.lanviza.crash.StackTraceSender;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.upload.ReportUploader;
import com.lanviza.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashTest extends ServerTestBase {
    /**
     * Exceptions that reach the app's own handler, in order of arrival.
     */
    private final List<Throwable> previousHandlerGot = new ArrayList<>();

    /**
     * The app's own handler, there before begin.
     */
    private void installPreviousHandler() {
        // Set as the JVM-wide default before the library starts, so the library's handler is
        // expected to chain to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerGot.add(e));
    }

    /**
     * join returns only after the uncaught exception handler chain has returned, since Java calls
     * it on the dying thread before that thread ends.
     */
    private static void crashOnAThread(String message) throws InterruptedException {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message, new RuntimeException("the cause"));
        });
        crashing.start();
        crashing.join();
    }

    private static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static String[] savedReports() {
        // Reports that the library stored in the files folder and that no server has yet taken,
        // recognised by the STACKTRACE_TAG prefix.
        return filesDir().list((dir, name) -> name.startsWith(Strings.STACKTRACE_TAG));
    }

    @Test
    public void aCrashDuringASessionReachesTheServerThenThePreviousHandler() throws Exception {
        installPreviousHandler();
        Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();
        LanviZa.addEvent("before-the-crash");
        // crashes.txt is read right after join with no wait, so the crash must reach the server
        // before the handler returns.
        crashOnAThread("out of stock");
        crashOnAThread("second crash");

        String crash = read(new File(sessionDir(), "crashes.txt"));
        assertTrue(crash.contains("out of stock"));
        assertTrue(crash.contains("the cause"));
        assertTrue(crash.contains(CrashTest.class.getName()));
        // Events recorded before the crash are expected to be sent along with it.
        assertTrue(read(new File(sessionDir(), "events.txt")).contains("before-the-crash"));
        assertEquals("out of stock", previousHandlerGot.get(0).getMessage());
        // reported once, a later crash goes straight to the previous handler
        assertEquals("second crash", previousHandlerGot.get(1).getMessage());
        // Zero stored files: the server took the report, so nothing was kept for resending.
        assertEquals(0, savedReports().length);

        // the app starts again: the crash the server took is not sent twice
        File session = sessionDir();
        // Clearing the static core makes the next activity setup begin the library again, as a new
        // process would.
        setStatic(LanviZa.class, "core", null);
        Robolectric.buildActivity(AppActivity.class).setup();
        // A new session folder shows that begin has run and reached the server.
        waitFor(() -> !sessionDir().equals(session));
        assertEquals(crash, read(new File(session, "crashes.txt")));
    }

    @Test
    public void aCrashBeforeASessionGoesToTheEndpointSet() throws Exception {
        // The server is restarted with only ANOTHER-TOKEN in its token list, so the crash happens
        // before any session exists for it.
        settings.setProperty("tokens", "ANOTHER-TOKEN");
        server.stop();
        startServer();
        installPreviousHandler();
        Robolectric.buildActivity(AppActivity.class).setup();
        // The non-ASCII letter checks that the message survives encoding; the report is also
        // expected to carry device data.
        crashOnAThread("too early for Müller");

        String crash = read(new File(dataDir, "crashes-without-session.txt"));
        assertTrue(crash.contains("message=too early for Müller"));
        assertTrue(crash.contains("the cause"));
        assertTrue(crash.contains("deviceData="));
        assertEquals("too early for Müller", previousHandlerGot.get(0).getMessage());
    }

    @Test
    public void beginResendsStoredReportsAndDeletesOnlyThoseTheServerTakes() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();
        File known = new File(filesDir(), Strings.STACKTRACE_TAG + ".known.1");
        // Stored reports are JSON holding a session token and the crash data; this one names the
        // live session, the next one a token the server does not know.
        FileUtils.writeFile(known, ("{\"sessionToken\":\"" + sessionDir().getName() + "\",\"data\":{\"message\":\"stored crash\"}}").getBytes());
        File unknown = new File(filesDir(), Strings.STACKTRACE_TAG + ".unknown.2");
        FileUtils.writeFile(unknown, "{\"sessionToken\":\"unknown\",\"data\":{\"message\":\"lost crash\"}}".getBytes());
        File session = sessionDir();

        // the app starts again
        setStatic(LanviZa.class, "core", null);
        Robolectric.buildActivity(AppActivity.class).setup();
        // The known report's deletion shows that begin resent it; the unknown one, refused by the
        // server, must stay.
        waitFor(() -> !known.exists());

        assertTrue(read(new File(session, "crashes.txt")).contains("stored crash"));
        assertTrue(unknown.exists());
    }

    @Test
    public void stackTraceSenderKeepsEachReportUntilTheServerTakesIt() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        waitForSession();
        String token = sessionDir().getName();
        File dir = folder.newFolder("traces");

        // reported with no server to take it: the report stays on disk
        new StackTraceSender(new ReportUploader("http://localhost:1/services/"), dir.getPath())
                .reportException(token, new IllegalArgumentException("bad basket"));
        // One file: with port 1 on localhost refusing the connection, the failed upload left the
        // report on disk.
        assertEquals(1, dir.list().length);

        // A sender on the real endpoint picks up the stored report; the upload may end later,
        // hence the wait.
        new StackTraceSender(new ReportUploader(endpoint()), dir.getPath()).sendStoredStackTraces();
        waitFor(() -> dir.list().length == 0);
        assertTrue(read(new File(sessionDir(), "crashes.txt")).contains("bad basket"));

        // off the main thread the uploads end before join: the one refused stays, the one taken not
        StackTraceSender sender = new StackTraceSender(new ReportUploader(endpoint()), dir.getPath());
        // On a plain thread ReportUploader runs each request on that thread, so both uploads end
        // before join and the count below is exact.
        Thread reporting = new Thread(() -> {
            sender.reportException("unknown", new IllegalArgumentException("lost basket"));
            sender.reportException(token, new IllegalArgumentException("empty basket"));
        });
        reporting.start();
        reporting.join();
        assertEquals(1, dir.list().length);
        // Stored file names carry the session token after the tag, so the refused report is told
        // apart by it.
        assertTrue(dir.list()[0].startsWith(Strings.STACKTRACE_TAG + ".unknown."));
        assertTrue(read(new File(sessionDir(), "crashes.txt")).contains("empty basket"));

        // one made without an uploader and a folder reports nothing, and does not throw
        new StackTraceSender().reportException(token, new IllegalArgumentException("no sender"));
    }

    @Test
    public void globalCrashHandlerTellsItsListenerOfTheFirstCrashOnly() throws Exception {
        // Resets the handler's static guard so install takes effect again in this JVM, where an
        // earlier test may already have installed it.
        setStatic(GlobalCrashHandler.class, "installed", false);
        installPreviousHandler();
        List<Throwable> heard = new ArrayList<>();
        GlobalCrashHandler.install(heard::add);
        crashOnAThread("first");
        crashOnAThread("second");

        assertEquals(1, heard.size());
        assertEquals("first", heard.get(0).getMessage());
        // Both crashes reach the previous handler, while the listener heard only the first.
        assertEquals(2, previousHandlerGot.size());
        assertEquals("second", previousHandlerGot.get(1).getMessage());
    }

    @Test
    public void theUploaderTellsSuccessOnlyForA2xxAnswer() throws Exception {
        List<String> heard = new ArrayList<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                heard.add("success " + response);
            }

            @Override
            public void onFailure(Throwable exception, String errorMessage) {
                heard.add("failure " + errorMessage);
            }
        };
        RequestParams start = new RequestParams();
        start.put(Strings.ENCODED_TEXT_36, TOKEN);
        start.put(Strings.ENCODED_TEXT_41, "1");
        RequestParams unknownSession = new RequestParams();
        unknownSession.put("sessionToken", "unknown");
        // The start method with TOKEN is expected to succeed, an unknown session token to get HTTP
        // 400, and port 1 to fail to connect. The three may finish in any order, so the checks
        // below do not depend on it.
        new ReportUploader(endpoint()).send(Strings.ENCODED_TEXT_10, start, callback);
        new ReportUploader(endpoint()).send(Strings.ENCODED_TEXT_4, unknownSession, callback);
        new ReportUploader("http://localhost:1/services/").send(Strings.ENCODED_TEXT_4, unknownSession, callback);
        waitFor(() -> heard.size() == 3);

        assertTrue(heard.stream().anyMatch(h -> h.startsWith("success {\"status\":\"ok\"")));
        // For a non-2xx status with no exception, execute builds the message from the status code.
        assertTrue(heard.contains("failure HTTP 400"));
        // A connection error passes its own message, which the test expects to begin with Connect.
        assertTrue(heard.stream().anyMatch(h -> h.startsWith("failure Connect")));
    }
}
