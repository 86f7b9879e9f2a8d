/*
 * Tests the update and expiry flows that start when the server answers begin with a newer or
 * expired version. beginWithAnUpdate restarts the server with update settings, lets AppActivity
 * begin, and returns the intent of the activity that begin launched. Tests then build
 * AutoUpdateActivity or WelcomeActivity from that intent and inspect its dialogs and the intents
 * it starts. Two tests hold the server's monitor while they drive the activity lifecycle, so the
 * server's answer waits until the block ends. The last test runs RedirectDialogAction on its own.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;

import com.lanviza.action.RedirectDialogAction;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ServerTestBase {

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Begins against a server that offers version 2 (the app is version 1), and opens the
     * activity begin launched.
     */
    private Intent beginWithAnUpdate(String apkPath, boolean mandatory) throws Exception {
        // The app runs as version 1, so 2 is newer; upgradeMandatory chooses between the required
        // and the optional dialog.
        settings.setProperty("latestVersion", "2");
        settings.setProperty("apk", apkPath);
        settings.setProperty("upgradeMandatory", String.valueOf(mandatory));
        server.stop();
        startServer();
        Robolectric.buildActivity(AppActivity.class).setup();
        // Polls until begin has started an activity, then takes that intent off the queue.
        waitFor(() -> shadowOf(application()).peekNextStartedActivity() != null);
        return shadowOf(application()).getNextStartedActivity();
    }

    private static AlertDialog waitForDialog(String title) throws Exception {
        // A latest dialog with any other title keeps the wait going, so a dialog from an earlier
        // step is not mistaken for this one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        File apk = folder.newFile("update.apk");
        // 50000 zero bytes, the size that the read through the content resolver is checked
        // against.
        Files.write(apk.toPath(), new byte[50000]);
        shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent update = beginWithAnUpdate(apk.getPath(), true);
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());

        // as on a device for an app that targets Android 7 or later
        StrictMode.enableDeathOnFileUriExposure();
        ActivityController<AutoUpdateActivity> controller = Robolectric.buildActivity(AutoUpdateActivity.class, update);
        // the user leaves and comes back while the server holds the download
        synchronized (server) {
            controller.setup().pause().resume();
        }
        AutoUpdateActivity activity = controller.get();
        // Waits for an activity started for a result with request code 1, the installer launch
        // checked below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult().requestCode == 1);
        // The pause and resume during the held download must not leave a second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the URI must give all 50000 bytes.
        try (InputStream downloaded = activity.getContentResolver().openInputStream(installer.getData())) {
            assertEquals(50000, downloaded.readAllBytes().length);
        }

        // a mandatory update offers Install and Exit only
        shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = waitForDialog("Update required");
        assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Install starts the installer again with the same URI.
        assertEquals(installer.getData(), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
        // No session starts while a mandatory update is pending.
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void aFailedDownloadAsksAgain() throws Exception {
        shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Nothing exists at this path, so the download fails and the optional-update dialog comes
        // back with its download button.
        Intent update = beginWithAnUpdate(folder.getRoot() + "/missing.apk", false);
        Robolectric.buildActivity(AutoUpdateActivity.class, update).setup();

        AlertDialog dialog = waitForDialog("New version is ready");
        assertEquals("Get the new version", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void decliningAnOptionalUpdateGoesOnWithTheSession() throws Exception {
        Intent update = beginWithAnUpdate(folder.getRoot() + "/update.apk", false);
        AutoUpdateActivity activity = Robolectric.buildActivity(AutoUpdateActivity.class, update).setup().get();
        // The session waits while the update is offered.
        assertNull(LanviZa.getSessionUrl());

        waitForDialog("New version is ready").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining finishes the activity and lets the session start.
        assertTrue(activity.isFinishing());
        assertNotNull(LanviZa.getSessionUrl());
    }

    @Test
    public void anExpiredBuildAnsweredWhileTheAppIsAwayShowsTheExitDialogOnResume() throws Exception {
        // Builds below version 2 count as expired, which covers this app at version 1.
        settings.setProperty("expiredBelow", "2");
        server.stop();
        startServer();
        ActivityController<AppActivity> controller;
        // the server, which answers under its own lock, answers once the app has left
        synchronized (server) {
            controller = Robolectric.buildActivity(AppActivity.class).setup().pause().stop();
        }
        // A given message under LanviZa's log tag marks that the answer was handled; after idling,
        // no activity may have been started while the app was away.
        waitFor(() -> ShadowLog.getLogsForTag(SdkConstants.LOG_TAG).stream().anyMatch(log -> Strings.ENCODED_TEXT_20.equals(log.msg)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application()).peekNextStartedActivity());

        // Restarting and resuming the app starts the held-back WelcomeActivity launch.
        AppActivity app = controller.restart().resume().get();
        Intent expired = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), expired.getComponent().getClassName());

        Robolectric.buildActivity(WelcomeActivity.class, expired).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Strings.ENCODED_TEXT_21, shadowOf(dialog).getTitle().toString());
        assertEquals(Strings.ENCODED_TEXT_22, shadowOf(dialog).getMessage().toString());
        // The expired build's dialog offers OK, and the session never starts.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void theRedirectDialogOpensOnlyWebUrls() {
        // One https and one ftp URL run through the same steps; only the https one should be
        // opened.
        for (String url : new String[]{"https://apps.example/get", "ftp://apps.example/get"}) {
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            RedirectDialogAction redirect = new RedirectDialogAction();
            redirect.setTitle("Moved");
            redirect.setButtonText("Get it");
            redirect.setUrl(url);
            redirect.launch(app);
            // launch starts WelcomeActivity, which is built from that intent to show the redirect
            // dialog.
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Moved", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The button first starts an ACTION_MAIN intent; a second intent, with the URL as its
            // data, follows only for the https URL.
            assertEquals(Intent.ACTION_MAIN, shadowOf(welcome).getNextStartedActivity().getAction());
            Intent opened = shadowOf(welcome).getNextStartedActivity();
            // For ftp no second intent is started, so both sides are null.
            assertEquals(url.startsWith("https") ? url : null, opened == null ? null : opened.getDataString());
        }
    }
}
