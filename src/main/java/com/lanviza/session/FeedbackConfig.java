package com.lanviza.session;

import com.lanviza.ScreenCapture;
import com.lanviza.SessionData;

/**
 * What feedback needs to know of the session.
 */
public interface FeedbackConfig {

    /**
     * The session's screen capture; null while no session exists.
     */
    ScreenCapture getScreenCapture();

    long getStartTime();

    /**
     * Holds the server endpoint that feedback is posted to.
     */
    SessionData getSessionData();

    String getScreenName();

    String getSessionUrl();

    String getCorrelationId();

    String getEmail();
}
