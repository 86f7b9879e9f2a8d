package com.lanviza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The dialogs the library shows on the app's activities.
 */
public final class DialogUtils {

    public static AlertDialog.Builder createBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    public static ProgressDialog newProgressDialog(Activity activity) {
        return new ProgressDialog(activity);
    }

    /**
     * A dialog whose window is already gone throws on dismiss; that is ignored.
     */
    public static void dismissDialog(DialogInterface dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
