package com.lanviza.session;

import com.lanviza.ScreenCapture;

/**
 * What feedback needs to know of the session.
 */
public interface FeedbackConfig {

    /**
     * The session's screen capture; null while no session exists.
     */
    ScreenCapture getSession();

    long getStartTime();

    Tracker getTracker();

    String getScreenName();

    String getSessionUrl();

    String getCorrelationId();

    String getEmail();

    interface Tracker {
        /**
         * The server endpoint that feedback is posted to.
         */
        String getActivityTrace();
    }
}
