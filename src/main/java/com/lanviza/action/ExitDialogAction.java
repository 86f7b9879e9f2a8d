/*
 * Ends the app in two steps: launch opens WelcomeActivity carrying this action under "expire", and
 * showDialog shows a message that, once acknowledged, sends the user home and exits the process.
 */
package com.lanviza.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.Strings;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.util.DialogUtils;

public final class ExitDialogAction implements UiAction {

	public final void launch (Context context) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		// As a UiAction the object is Serializable, which is what lets putExtra accept it.
		intent.putExtra("expire", this);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public final void showDialog (final Activity activity) {
		Log.v(SdkConstants.LOG_TAG, Strings.ENCODED_TEXT_27);
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public final void onClick (DialogInterface dialog, int which) {
				Intent launchApp = new Intent(Intent.ACTION_MAIN);
				launchApp.addCategory(Intent.CATEGORY_HOME);
				launchApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(launchApp);
				// Runs after startActivity, so the home screen is already requested when the
				// process ends.
				System.exit(0);
			}
		};
		
		AlertDialog.Builder dialogBuilder = DialogUtils.createBuilder(activity);
		dialogBuilder.setMessage(Strings.ENCODED_TEXT_22);
		dialogBuilder.setTitle(Strings.ENCODED_TEXT_21);
		dialogBuilder.setPositiveButton("OK", onClickListener);
		// Back presses and outside taps cannot dismiss the dialog, so OK is the only way out.
		dialogBuilder.setCancelable(false);

		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();

	}
	
}
