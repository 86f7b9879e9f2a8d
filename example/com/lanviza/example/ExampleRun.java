package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.LanviZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity with Robolectric as its Android host, against the running server:
 * mvn test -Dtest=ExampleRun (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        while (LanviZa.getSessionUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Session URL: " + LanviZa.getSessionUrl());
        LanviZa.addEvent("example-closing");
        app.pause().stop();
        // the app's pause sends its events from a thread of the uploader's own
        Thread.sleep(2000);
    }
}
