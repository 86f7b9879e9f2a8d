/*
 * Builds the feedback form: a vertical layout with an action bar fixed on top and a scroll view
 * holding the email field, the feedback text and, only when a screenshot bitmap is passed in, an
 * include checkbox, a thumbnail and a highlight link. Taps on the thumbnail or the link go to the
 * shared listener's editScreenshot, while the checkbox only toggles the thumbnail and link
 * locally. The screenshot widgets stay null without a bitmap, so setScreenshot and the show and
 * hide methods for the screenshot options may only be called when one was given.
 */
package com.lanviza.activities.feedback.ui;

import static com.lanviza.activities.feedback.ui.ScreenshotFeedbackView.MARGIN;
import static com.lanviza.activities.feedback.ui.ScreenshotFeedbackView.TEXT_SIZE;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

/**
 * An action bar above a scrollable form. The form holds email and feedback text, plus an include
 * checkbox, thumbnail and highlight link when a screenshot exists.
 */
public class FeedbackFormView extends LinearLayout {

	private static final String EMAIL_HINT = "Write your email";
	private static final String FEEDBACK_HINT = "Write your feedback";
	private static final String SCREENSHOT_LABEL = "Include screenshot";
	private static final String HIGHLIGHT_LABEL = "Highlight and hide content";

    /**
     * Built with the same listener as the screenshot widgets, so its buttons reach the same cancel
     * and send handlers.
     */
    private ActionBarView actionBar;
    private final EditText emailField;
    private final EditText feedbackField;
    /**
     * These three remain null when the constructor gets a null screenshot; isScreenshotIncluded
     * checks for that, but the methods that touch thumbnail and highlightLabel do not.
     */
    private ImageView thumbnail;
    private CheckBox include;
    private TextView highlightLabel;

    public EditText getEmailField() {
        return emailField;
    }

    public EditText getFeedbackField() {
        return feedbackField;
    }

	/**
	 * Options is read without a null check, while defaultEmail may be null and then leaves the
	 * email field empty so its hint shows.
	 */
	public FeedbackFormView(Context context, String defaultEmail, FeedbackOptions options, Bitmap screenshot, final FeedbackActionListener listener) {
        super(context);

        // Children stack top to bottom in add order, so the action bar stays put and only the form
        // below it scrolls.
        setOrientation(VERTICAL);

        actionBar = new ActionBarView(context, listener);

        addView(actionBar);

        LinearLayout formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);

        // email field
        emailField = new EditText(context);
        emailField.setHint(EMAIL_HINT);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (defaultEmail != null) {
            emailField.setText(defaultEmail);
        }

        // hide email field if needed
        if (!options.isEmailFieldVisible()) {
            // GONE takes the field out of the layout, but it still holds any prefilled email, and
            // getEmailField still returns it for the sender to read.
            emailField.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, so MARGIN of 25 gives each field a 25 px gap on all four sides.
        emailParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        formLayout.addView(emailField, emailParams);

        // feedback text box
        feedbackField = new EditText(context);
        feedbackField.setHint(FEEDBACK_HINT);
        // Multi-line input lets the text span several lines, and sentence caps capitalise the
        // first letter of each sentence.
        feedbackField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Feedback gets focus unless the email field is both visible and empty.
        if ((defaultEmail == null || defaultEmail.length() == 0) && options.isEmailFieldVisible()) {
            // empty email field is shown, so it keeps the focus
        } else {
            feedbackField.requestFocus();
        }

        LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        feedbackParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        formLayout.addView(feedbackField, feedbackParams);

        // build screenshot previews
        if (screenshot != null) {
            // toggle option
            include = new CheckBox(context);
            include.setText(SCREENSHOT_LABEL);
            // Checked by default. Unchecked, it hides the thumbnail and the highlight link, and the
            // feedback is sent without the screenshot.
            include.setChecked(true);
            include.setTextSize(TEXT_SIZE);
            include.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onScreenshotToggled((CheckBox) v);
                }
            });
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            checkParams.setMargins(MARGIN, 0, MARGIN, 0);
            formLayout.addView(include, checkParams);

            // thumbnail
            thumbnail = new ImageView(context);
            thumbnail.setImageBitmap(screenshot);
            thumbnail.setScaleType(ScaleType.CENTER_CROP);

            // setBackground exists from API 16 on, so older devices get no border.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                // A 2 px black stroke around a rectangle frames the thumbnail.
                gd.setStroke(2, Color.BLACK);
                thumbnail.setBackground(gd);
            }

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.editScreenshot(v);
                }
            });
            // The thumbnail is square, with both sides taken from the platform thumbnail_height
            // dimension.
            LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height), context.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height));
            thumbnailParams.setMargins(MARGIN, 0, MARGIN, 0);
            formLayout.addView(thumbnail, thumbnailParams);

            // highlight option
            highlightLabel = new TextView(context);
            highlightLabel.setText(HIGHLIGHT_LABEL);
            highlightLabel.setTextColor(Color.rgb(137, 166, 155));
            highlightLabel.setTextSize(TEXT_SIZE);
            highlightLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.editScreenshot(v);
                }
            });
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The double left margin indents the link under the checkbox.
            labelParams.setMargins(MARGIN * 2, MARGIN, MARGIN, MARGIN);
            formLayout.addView(highlightLabel, labelParams);
        }

        // A ScrollView accepts one direct child, which is why every form widget first goes into
        // formLayout.
        ScrollView scrollable = new ScrollView(context);
        scrollable.addView(formLayout);

        addView(scrollable);
    }

    /**
     * False when no screenshot was given, since include is then null, or when the box is
     * unchecked; the sender uses this to decide whether to attach the image.
     */
    public boolean isScreenshotIncluded() {
        return include != null && include.isChecked();
    }

    /**
     * Used while the editor is on screen, so the form takes no space beneath it.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Focus goes back to the feedback text each time the form returns from the editor.
        feedbackField.requestFocus();
    }

    /**
     * Called after each commit or cancel in the editor with the flattened bitmap, so the thumbnail
     * shows the latest marks.
     */
    public void setScreenshot(Bitmap screenshot) {
        thumbnail.setImageBitmap(screenshot);
    }

    /**
     * The checkbox itself stays visible, so the user can tick it again to bring the options back.
     */
    public void hideScreenshotOptions() {
        thumbnail.setVisibility(GONE);
        highlightLabel.setVisibility(GONE);
    }

    public void showScreenshotOptions() {
        thumbnail.setVisibility(VISIBLE);
        highlightLabel.setVisibility(VISIBLE);
    }

    /**
     * A CheckBox flips its checked state before running its click listener, so isChecked already
     * gives the new value here; for example, unticking gives false and hides both views.
     */
    private void onScreenshotToggled(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            showScreenshotOptions();
        } else {
            hideScreenshotOptions();
        }
    }
}
