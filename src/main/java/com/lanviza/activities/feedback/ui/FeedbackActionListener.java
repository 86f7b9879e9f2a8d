package com.lanviza.activities.feedback.ui;

import android.view.View;

/**
 * What the feedback form and the screenshot editor ask of their activity.
 */
public interface FeedbackActionListener {

    void cancel(View button);

    void send(View button);

    void editScreenshot(View button);

    /**
     * Leaves the editor, dropping its strokes.
     */
    void showForm();

    /**
     * Leaves the editor, keeping its strokes.
     */
    void hideScreenshotControls();
}
