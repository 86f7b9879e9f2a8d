/*
 * Stacks the form and the screenshot editor in one frame and switches between them by visibility.
 * It holds the current screenshot, which starts as the loaded bitmap and, after each commit or
 * cancel, becomes the editor's flattened render; the form and the activity both read this one.
 */
package com.lanviza.activities.feedback.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.FeedbackOptions;

public class ScreenshotFeedbackView extends FrameLayout {
	
	public static final float TEXT_SIZE = 11f;
	public static final int MARGIN = 25;
	public static final int PADDING = 25;

	private Bitmap screenshot;

    private final ScreenshotEditor screenshotEditor;
    private FeedbackFormView form;

    public ScreenshotFeedbackView(Context ctx, FeedbackOptions options, String email, Bitmap image, FeedbackActionListener listener) {
        super(ctx);

        screenshot = image;

        form = new FeedbackFormView(ctx, email, options, screenshot, listener);
        screenshotEditor = new ScreenshotEditor(ctx, screenshot, listener);

        addView(form);
        // Added last, so the editor covers the form while visible.
        addView(screenshotEditor);
    }

    public EditText getEmailField() {
        return form.getEmailField();
    }

    public EditText getFeedbackField() {
        return form.getFeedbackField();
    }

    public void showEditor() {
        screenshotEditor.show();
        form.hide();
    }

    public void cancelEdit() {
        // Strokes are cleared first, so the result is the bare screenshot, though still a fresh
        // render that replaces the stored bitmap.
        screenshotEditor.clearSketch();
        commitEdit();
    }

    public void commitEdit() {
        // Strokes stay on the sketch layer, so a later edit starts with them still in place.
        screenshot = screenshotEditor.getFlattenedBitmap();
        form.setScreenshot(screenshot);
        form.show();
        screenshotEditor.hide();
    }

    public boolean isEditorVisible() {
        // Both GONE and INVISIBLE count as not visible.
        return screenshotEditor.getVisibility() == VISIBLE;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public boolean isScreenshotIncluded() {
        return form.isScreenshotIncluded();
    }
}
