package com.lanviza.session;

import android.app.Activity;

/**
 * Knows the app's current activity.
 */
public interface SessionState {

    /**
     * Null when no activity is known.
     */
    Activity getActivity();
}
