/*
 * Prompts the user for feedback when the device is shaken, then opens either a web page or
 * ProvideFeedbackActivity. The constructor wires a ShakeDetector to shakeListener, and
 * registerSensor feeds it accelerometer readings. Each shake, or a direct onShake call, reaches
 * showShakeDialog, which saves a screenshot and shows a Yes/No dialog. The Yes, No and cancel
 * listeners clear feedbackDialog, and Yes calls openFeedback, which uses the browser URL from
 * feedbackOptions when one is set, else an explicit intent carrying session data and the
 * screenshot file name. A non-null feedbackDialog blocks new prompts, and shakeCount limits how
 * many are shown.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.session.FeedbackConfig;
import com.lanviza.session.SessionState;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.util.AndroidUtils;
import com.lanviza.util.DialogUtils;

/**
 * The FeedbackManager handles everything relating to Feedback.
 */
public class FeedbackManager {

    /**
     * Null until setOptions is called; openFeedback treats null as no browser URL and no email to
     * save.
     */
    private FeedbackOptions     feedbackOptions;
    /**
     * Assigned only at the end of the constructor, so it stays null when either early check
     * returns.
     */
    private FeedbackConfig      feedbackConfig;

    private ShakeDetector       shakeDetector;
    /**
     * Either the open prompt or one dismissed by hideDialog; any non-null value stops
     * showShakeDialog from building another.
     */
    private AlertDialog         feedbackDialog;

    /**
     * Overwritten by every shake that passes the count and Activity checks, even when no dialog
     * follows.
     */
    private String              screenshotFileName;
    private SessionState        sessionState;

    private static final int    MAX_SHAKE_DIALOGS = 3;
    /**
     * Answering No or cancelling does not lower this, so after three prompts answered No a fourth
     * shake returns at once; only hideDialog decrements it.
     */
    private int                 shakeCount = 0;

    public FeedbackManager(SessionState sessionState, FeedbackConfig feedbackConfig) {

        this.sessionState = sessionState;

        if (this.sessionState.getActivity() == null) {
            Log.w(SdkConstants.LOG_TAG, "ProvideFeedbackActivity is not installed, Activity is missing");
            return;
        }

        if (!AndroidUtils.isActivityDeclared(this.sessionState.getActivity(), ProvideFeedbackActivity.class)) {
            Log.w(SdkConstants.LOG_TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            return;
        }
        // Field initializers run before the constructor body, so shakeListener is already non-null
        // here.
        shakeDetector = new ShakeDetector();
        shakeDetector.setShakeListener(shakeListener);

        this.feedbackConfig = feedbackConfig;
    }

    private ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            showShakeDialog();
        }
    };

    /**
     * Show the feedback dialog
     */
    private void showShakeDialog() {
        if (shakeCount >= MAX_SHAKE_DIALOGS)
            return;

        Activity activity = this.sessionState.getActivity();

        if (activity == null) {
            Log.w(SdkConstants.LOG_TAG, "onShake failed, can't find Activity");
            return;
        }

        // The screenshot is taken before the dialog conditions are checked, so a shake made while
        // a prompt is open still replaces the saved file name.
        screenshotFileName = ProvideFeedbackActivity.saveScreenshot(activity, feedbackConfig.getScreenCapture());

        // A prompt appears only when screen capture exists, no prompt is held, and the feedback
        // activity is not in the resumed state.
        if (feedbackConfig.getScreenCapture() != null && feedbackDialog == null && !ProvideFeedbackActivity.resumed) {
            shakeCount++;
            Log.d(SdkConstants.LOG_TAG, Strings.FEEDBACK_PROMPT_LOG);
            AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
            builder.setTitle(Strings.FEEDBACK_DIALOG_TITLE);
            // The back key does not cancel it, so the Yes and No buttons are the way out.
            builder.setCancelable(false);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setOnCancelListener(cancelListener);
            builder.setPositiveButton("Yes", positiveListener);
            builder.setNegativeButton("No", negativeListener);

            feedbackDialog = builder.create();
            feedbackDialog.show();
        }

    }

    /**
     * Called when activity is shaken
     */
    public void onShake() {
        shakeListener.onShake();

    }

    /**
     * Hide the feedback dialog
     */
    public void hideDialog() {
        // Dismisses without clearing feedbackDialog, so new shakes stay blocked and reshowDialog
        // can tell a prompt was hidden. The decrement offsets the increment made when it is shown
        // again: count 1, hide gives 0, reshow gives 1.
        if (feedbackDialog != null) {
            shakeCount--;
            DialogUtils.dismissDialog(feedbackDialog);
        }
    }

    /**
     * Re-show the feedback dialog
     */
    public void reshowDialog() {
        // Clearing the field first lets showShakeDialog pass its null check; it then takes a new
        // screenshot and builds a new dialog, still subject to the count and resumed checks.
        if (feedbackDialog != null) {
            feedbackDialog = null;
            showShakeDialog();
        }
    }

    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            DialogUtils.dismissDialog(feedbackDialog);
            // Cleared before opening feedback so a later shake can prompt again.
            feedbackDialog = null;
            openFeedback();

        }
    };

    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            DialogUtils.dismissDialog(feedbackDialog);
            feedbackDialog = null;
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            feedbackDialog = null;
        }
    };

    /**
     * Intent to open feedback
     */
    private void openFeedback() {
        Activity activity = this.sessionState.getActivity();

        if (activity == null) {
            Log.w(SdkConstants.LOG_TAG, "openProvideFeedback failed, can't find Activity");
            return;
        }

        Intent          intent = null;
        // Dividing by 1000f keeps the fraction: 90500 ms elapsed gives 90.5 seconds.
        float timestamp = (System.currentTimeMillis() - feedbackConfig.getStartTime()) / 1000f;


        // A browser URL wins: the page receives the data as query parameters and the email is not
        // saved.
        if (this.feedbackOptions != null && this.feedbackOptions.getBrowserUrl() != null) {
            Uri uri = buildFeedbackUri(activity, this.feedbackOptions.getBrowserUrl(), timestamp);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            if(this.feedbackOptions != null) {
                ProvideFeedbackActivity.saveEmail(activity, this.feedbackOptions.getEmail());
            }

            intent = new Intent(activity, ProvideFeedbackActivity.class);
            // The extra keys are decoded from Strings at run time, so the receiving activity must
            // read them through the same constants.
            intent.putExtra(Strings.EXTRA_SESSION_TOKEN, feedbackConfig.getScreenCapture().getId());
            intent.putExtra(Strings.EXTRA_TIMESTAMP, timestamp);
            intent.putExtra(Strings.EXTRA_FEEDBACK_OPTIONS, this.feedbackOptions);
            intent.putExtra(Strings.EXTRA_SERVER_ENDPOINT, feedbackConfig.getSessionData().getServerEndpoint());
            intent.putExtra(Strings.EXTRA_SCREEN_NAME, feedbackConfig.getScreenName());
            intent.putExtra(Strings.EXTRA_SCREENSHOT_FILE_NAME, screenshotFileName);
        }

        activity.startActivity(intent);
    }

    private Uri buildFeedbackUri(Context context, String feedbackUrl, float timestamp) {

        // buildUpon keeps the path and any query already in feedbackUrl, and new parameters follow
        // it.
        Uri.Builder builder = Uri.parse(feedbackUrl)
                .buildUpon();

        // appendQueryParameter encodes the value once: the page decodes it to the session URL.
        appendParam(builder, "sessionUrl", feedbackConfig.getSessionUrl());
        // String.valueOf never returns null, so timestamp and versionCode are always added, while
        // other values are skipped when null.
        appendParam(builder, "timestamp", String.valueOf(timestamp));
        appendParam(builder, "correlationId", feedbackConfig.getCorrelationId());
        appendParam(builder, "email", feedbackConfig.getEmail());

        appendParam(builder, "platform", "android");
        appendParam(builder, "packageName", AndroidUtils.getPackageName(context));
        appendParam(builder, "versionName", AndroidUtils.getVersionName(context));
        appendParam(builder, "versionCode", String.valueOf(AndroidUtils.getVersionCode(context)));
        appendParam(builder, "screenName", feedbackConfig.getScreenName());


        return builder.build();
    }

    private Uri.Builder appendParam(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
        // The builder is changed in place, so callers here ignore the returned reference.
        return builder;
    }

    /**
     * Register sensor on SensorManager
     * @param sensorManager
     */
    public void registerSensor(SensorManager sensorManager) {
        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Set Feedback Options
     * @param options
     */
    public void setOptions(FeedbackOptions options) {
        // Takes effect at the next Yes click, because openFeedback reads the field only then.
        this.feedbackOptions = options;
    }

}
