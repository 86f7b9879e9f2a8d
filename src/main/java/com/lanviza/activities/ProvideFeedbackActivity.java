/*
 * Runs the feedback screen: it loads a screenshot that saveScreenshot wrote earlier to an
 * app-private PNG file, shows a form with an optional screenshot editor, checks the form, and
 * posts the text, email and screenshot to an endpoint. Settings arrive as intent extras in
 * onCreate, and a static callback set through setCallback is told whether the feedback was
 * cancelled, sent or failed. The editor and the form share one ScreenshotFeedbackView, and this
 * activity switches between them through the FeedbackActionListener methods, locking screen
 * orientation while editing. SendCallback reports the upload result in a dialog and closes the
 * screen 2.5 s after a success.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.ScreenCapture;
import com.lanviza.SdkConstants;
import com.lanviza.Strings;
import com.lanviza.activities.feedback.ui.FeedbackActionListener;
import com.lanviza.activities.feedback.ui.ScreenshotFeedbackView;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.image.RawImage;
import com.lanviza.util.BitmapUtils;
import com.lanviza.upload.ReportUploader;
import com.lanviza.util.DialogUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ProvideFeedbackActivity extends Activity implements FeedbackActionListener {
	private static final String SENDING_MESSAGE = "Sending Feedback..";

	/**
	 * Static, so one callback serves every instance; it has to be set before the screen starts,
	 * because cancel, the cancel listener and SendCallback call it without a check.
	 */
	private static FeedbackOptions.Callback callback;
	private ProgressDialog progressDialog;

	private FeedbackOptions options;
    /**
     * Stays "" when the extra is absent and is posted as screenName.
     */
    private String screenName = "";
    private String screenshotFileName;
    private ScreenshotFeedbackView contentView;
    private String endpoint;
    private String sessionToken;
    /**
     * Read from the timestamp extra (0 when absent) and passed into FeedbackContent at each send.
     */
    private float duration;
    private Bitmap screenshot;
    /**
     * Stays true when no screenshot loads; editScreenshot then returns early, so the value goes
     * unused.
     */
    private boolean portrait = true;
    /**
     * Created fresh by each send and kept in a field so SendCallback can hand it to the callback.
     */
    private FeedbackContent content;

    public static void setCallback(FeedbackOptions.Callback newCallback) {
        callback = newCallback;
    }

    @Override
    public void cancel(View button) {
        Log.d(SdkConstants.LOG_TAG, Strings.MSG_FEEDBACK_CANCELLED);
        // The activity closes only while the editor is hidden, because onBackPressed ignores back
        // during editing; the callback hears of the cancellation either way.
        onBackPressed();
        callback.onFeedbackCancelled();
    }

    @Override
    public void send(View button) {
        sendFeedback();
    }

    @Override
    public void editScreenshot(View button) {
        // With no screenshot there is nothing to edit, so the editor never opens.
        if (screenshot == null)
            return;

        contentView.showEditor();

        // lock orientation while editing, matching the screenshot's orientation
        if (portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        hideKeyboard();
    }

    @Override
    public void showForm() {
        // Clears the strokes before flattening, so the form gets the screenshot without drawing,
        // re-rendered at the editor's size.
        contentView.cancelEdit();
        // Releases the lock set in editScreenshot.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void hideScreenshotControls() {
        // Keeps the strokes: the flattened screenshot plus drawing becomes the one that is sent.
        contentView.commitEdit();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while editing, so the toolbar's Done and Cancel are the only ways out
        // of the editor.
        if (contentView.isEditorVisible()) {
            return;
        }

        super.onBackPressed();
    }

	/**
	 * Runs when the user cancels the progress dialog. It closes the activity and reports
	 * cancellation to the callback; the upload goes on, and its result is not reported.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface di) {
            di.dismiss();
        	finish();
            callback.onFeedbackCancelled();
        }
    };

    /**
     * Drives the title-bar spinner and the result dialog; success and failure both end in
     * showResult.
     */
    private class SendCallback extends ResponseCallback {
        @Override
        public void onStart() {
            super.onStart();
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            showResult(true);
            // A cancelled send has told the callback already.
            if (!isFinishing())
                callback.onFeedbackSent(content);
        }

        @Override
        public void onFailure(Throwable exception, String errorMessage) {
            super.onFailure(exception, errorMessage);
            showResult(false);
            if (!isFinishing())
                callback.onFeedbackFailed(1, content);
        }

        private void showResult(boolean success) {
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

        	// Acts only while a progress dialog is set; nulling it here means a second result call
        	// only hides the title spinner.
        	if (progressDialog != null) {
                DialogUtils.dismissDialog(progressDialog);
                progressDialog = null;

                AlertDialog.Builder alert = DialogUtils.createBuilder(ProvideFeedbackActivity.this);
                alert.setMessage( (success) ? "Thank you for your feedback." : "Oops! Something went wrong, Please check your internet connection." );

                final AlertDialog dialog = alert.create();
                // An activity that is already finishing, such as after a cancel, gets no result
                // dialog.
                if (!isFinishing())
                    dialog.show();

                if (success) {
                    Log.d(SdkConstants.LOG_TAG, Strings.MSG_FEEDBACK_SENT);
                    // On success the thank-you dialog stays for 2500 ms (2.5 s), then the timer
                    // thread closes the activity and ends.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissDialog(dialog);
                                    ProvideFeedbackActivity.this.finish();
                                    timer.cancel();
                                }
                            },
                            2500);
                } else {
                    Log.d(SdkConstants.LOG_TAG, Strings.MSG_FEEDBACK_FAILED);
                }
            }
        }
    }

    /**
     * Whether the activity is currently in the foreground.
     */
    public static boolean resumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog = null;
		
		Bundle extras = getIntent().getExtras();
		this.options = (FeedbackOptions)extras.getSerializable(Strings.EXTRA_FEEDBACK_OPTIONS);
        this.screenName = extras.getString(Strings.EXTRA_SCREEN_NAME, "");
        this.screenshotFileName = extras.getString(Strings.EXTRA_SCREENSHOT_FILE_NAME);
        this.endpoint = extras.getString(Strings.EXTRA_SERVER_ENDPOINT);
        this.sessionToken = extras.getString(Strings.EXTRA_SESSION_TOKEN);
        this.duration = extras.getFloat(Strings.EXTRA_TIMESTAMP);

        this.screenshot = loadScreenshot(screenshotFileName);
        // Portrait only when width is less than height: 1080x1920 gives portrait, while a square
        // 1000x1000 counts as landscape and so locks the editor to landscape.
        if (screenshot != null)
            portrait = (screenshot.getWidth() < screenshot.getHeight());

        // Pre-fills the form with the email from the last send that passed the checks, or "" if
        // there is none.
        String email = loadEmail();

        contentView = new ScreenshotFeedbackView(this, options, email, screenshot, this);
        setContentView(contentView);
	}

    private void sendFeedback() {
        String feedback = contentView.getFeedbackField().getText().toString();
        String email = contentView.getEmailField().getText().toString();

        // Check if form data is valid
        if (feedback.isEmpty() || (options.isEmailMandatory() && (email.isEmpty() || !com.lanviza.util.Strings.isValidEmail(email)))) {
            AlertDialog.Builder dialogBuilder = DialogUtils.createBuilder(this);
            // The first failing rule picks the message: empty text, then empty email, then bad
            // format. With text "hi", email mandatory and email "a@", the third message shows;
            // when email is optional the address is not checked at all.
            if (feedback.isEmpty()) {
                dialogBuilder.setMessage("Can't send an empty message, please type something.");
            } else if (email.isEmpty()) {
                dialogBuilder.setMessage("Please enter your email address.");
            } else if (!com.lanviza.util.Strings.isValidEmail(email)) {
                dialogBuilder.setMessage("Invalid email address, try again.");
            }

            dialogBuilder.setCancelable(true);

            AlertDialog dialog = dialogBuilder.create();

            if (!this.isFinishing())
                dialog.show();

            return;
        }

        // Saved only after the checks pass; saveEmail skips an empty value, so an optional blank
        // email keeps the earlier one.
        saveEmail(this, email);

        hideKeyboard();

        // A cancel on this dialog runs cancelListener, which closes the screen while the upload
        // goes on.
        progressDialog = DialogUtils.newProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(SENDING_MESSAGE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setCancelable(true);
        progressDialog.show();

        content = new FeedbackContent(feedback, email, this.duration);

        // The form values and the settings from the extras travel together in one request.
        RequestParams requestParameters = new RequestParams();
        requestParameters.put("sessionToken", sessionToken);
        requestParameters.put("timestamp", String.valueOf(content.getTimestamp()));
        requestParameters.put("text", content.getText());
        requestParameters.put("reporterEmail", content.getEmail());
        requestParameters.put("screenName", screenName);

        // Uses the view's current screenshot, which replaces the loaded one after any edit, unless
        // the form's box leaves it out.
        screenshot = contentView.getScreenshot();
        if (screenshot != null && contentView.isScreenshotIncluded()) {
            // The bitmap is turned into bytes and attached as a stream under the screenshot key.
            byte[] screenShotContent = BitmapUtils.toByteArray(screenshot);
            ByteArrayInputStream bais = new ByteArrayInputStream(screenShotContent);
            requestParameters.put("screenshot", bais);
        }

        Log.d(SdkConstants.LOG_TAG, "Sending feedback to:  " + endpoint);
        ReportUploader uploader = new ReportUploader(endpoint);
        // Each send gets its own SendCallback, which reads the content and progressDialog fields
        // of this instance.
        uploader.post(requestParameters, new SendCallback());
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure is swallowed, so editing and sending go on with the keyboard still up.
            imm.hideSoftInputFromWindow(contentView.getFeedbackField().getWindowToken(), 0);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Writes to a preferences file named after this class under the key Strings.ENCODED_TEXT_25,
     * which loadEmail reads; commit writes synchronously, and any error is ignored.
     */
    public static void saveEmail(Context context, String email) {
        if (email == null || email.isEmpty())
            return;

        try{
            SharedPreferences pref = context.getSharedPreferences(ProvideFeedbackActivity.class.getName(), MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(Strings.ENCODED_TEXT_25, email);
            edit.commit();
        } catch (Throwable t){
            // ignore
        }
    }

    /**
     * Returns "" when nothing is stored or reading fails.
     */
    private String loadEmail() {
        try{
            SharedPreferences pref = getSharedPreferences(ProvideFeedbackActivity.class.getName(), MODE_PRIVATE);
            return pref.getString(Strings.ENCODED_TEXT_25, "");
        } catch (Throwable t){}
        return "";
    }

    /**
     * Static so it can run before this activity starts; it returns the file name for
     * loadScreenshot to read back, or null when writing fails. The name is fixed, so each capture
     * overwrites the last one.
     */
    public static String saveScreenshot(Activity activity, ScreenCapture lastCapture) {
        Bitmap original = lastCapture.getBitmap();
        RawImage rawImage = lastCapture.getRawImage();
        Bitmap combined = original;

        // A raw frame, when present, wins over the capture's bitmap; its converted pixels are also
        // kept back on rawImage.
        if (rawImage != null) {
            // convert the raw frame into ARGB pixels and build the bitmap from them
            rawImage.pixels = BitmapUtils.toArgb(rawImage.getData(), rawImage.getWidth(), rawImage.getHeight());
            combined = Bitmap.createBitmap(rawImage.pixels, rawImage.getWidth(), rawImage.getHeight(), Bitmap.Config.ARGB_8888);
        }

        String fileName = "tf-feedback-screenshot.png";
        try {
            FileOutputStream fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 has no effect.
            combined.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            // Null tells the caller that no file is usable; loadScreenshot returns null for it.
            fileName = null;
        }

        return fileName;
    }

    private Bitmap loadScreenshot(String fileName) {
        if (fileName == null) {
            Log.d(SdkConstants.LOG_TAG, "No screenShot");
            return null;
        }

        Bitmap screen = null;
        try {
            FileInputStream fis = openFileInput(fileName);
            // decodeStream gives null for data it cannot decode, and exceptions are swallowed, so
            // either failure leaves the screen with no screenshot.
            screen = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e) {
            // ignore
        }

        return screen;
    }
}
