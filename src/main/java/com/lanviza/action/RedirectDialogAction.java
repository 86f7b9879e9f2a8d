/*
 * Ends the app through a dialog with one button that can first send the user to a web page. launch
 * opens WelcomeActivity with this action as the "expire" extra, and showDialog builds a
 * non-cancelable dialog from title and buttonText. Its button opens url when it is an http or
 * https address, then goes to the home screen and kills the process. The three fields are plain
 * Strings set before use, and they travel with the action when it is serialized.
 */
package com.lanviza.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.util.DialogUtils;

public final class RedirectDialogAction implements UiAction {

	/**
	 * All three stay null until their setters run, and no message text is set, so the title and
	 * the button carry everything the user sees.
	 */
	private String title;
	private String buttonText;
	private String url;

    /**
     * @return the title
     */
    public final String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the buttonText
     */
    public final String getButtonText() {
        return buttonText;
    }

    /**
     * @param buttonText the buttonText to set
     */
    public final void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    /**
     * @return the url
     */
    public final String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    public final void launch(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("expire", this);
        context.startActivity(intent);
    }

    public final void showDialog(final Activity activity) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface arg0, int arg1) {
                if (RedirectDialogAction.this.getUrl() != null && (RedirectDialogAction.this.getUrl().startsWith("http://") || RedirectDialogAction.this.getUrl().startsWith
                        ("https://"))) {
                    Log.d(SdkConstants.LOG_TAG, "Redirecting to " + RedirectDialogAction.this.getUrl());
                    Intent launchApp = new Intent(Intent.ACTION_VIEW);
                    launchApp.setData(Uri.parse(RedirectDialogAction.this.getUrl()));
                    launchApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(launchApp);
                    // Once killProcess ends the process, the home-screen steps below are reached
                    // only when the check above fails.
                    Process.killProcess(Process.myPid());
                }
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                Process.killProcess(Process.myPid());
            }
        };
        AlertDialog.Builder alertDialogBuilder = DialogUtils.createBuilder(activity);
        alertDialogBuilder.setTitle(this.title);
        // Not cancelable, so the button is the only way to dismiss the dialog, and pressing it
        // ends the process.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setPositiveButton(this.buttonText, onClickListener);
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }
}
