/*
 * Runs an in-app update: it downloads a new APK and hands it to the system package installer.
 * onCreate reads the app name, version, download URL and mandatory flag from the intent extras.
 * onResume checks storage permission, shows a progress dialog and starts an ApkDownloader that
 * writes to the ApkProvider file and reports back through the listener methods here. Progress is
 * shown in KB, a failure reopens the storage dialog, and completion launches the installer. When
 * the installer returns, a mandatory update keeps asking to install or exit; otherwise the static
 * callback is told and the activity finishes.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanviza.SdkConstants;
import com.lanviza.download.ApkDownloader;
import com.lanviza.download.ApkProvider;
import com.lanviza.util.DialogUtils;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The activity is its own download listener; the UI work in these callbacks is posted through
 * runOnUiThread.
 */
public class AutoUpdateActivity extends Activity implements ApkDownloader.DownloadListener {

    /**
     * Code sent with the storage permission request; after the user answers, the next onResume
     * checks the permission again.
     */
    private static final int PERMISSION_REQUEST_CODE = 1000;

    /**
     * Static, so one callback serves every instance; finishWithCallback logs and leaves the
     * activity open while it is null.
     */
    private static AutoUpdateCallback callback;

    /**
     * Set once the installer returns with request code 1, after which onResume does nothing, so
     * coming back from the installer starts no new download.
     */
    private boolean installStarted = false;

    /**
     * Picks the dialog texts and whether the installer's return finishes the activity or keeps
     * prompting.
     */
    private boolean upgradeMandatory = false;

    private String appName = null;

    private String newVersion = null;

    private String upgradeUrl = null;

    /**
     * Created in onResume; set to null when dismissed after a failure or in onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Non-null from the start of a download until a failure clears it; onResume uses it so it
     * starts only one download at a time.
     */
    private ApkDownloader downloader;

    private File apkFile;

    private String pendingMessage;

    private int statusCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        installStarted = false;

        // The launching intent must carry extras; a missing string key yields null and a missing
        // flag yields false.
        appName = getIntent().getExtras().getString("appName");
        newVersion = getIntent().getExtras().getString("newVersion");
        upgradeUrl = getIntent().getExtras().getString("upgradeUrl");
        upgradeMandatory = getIntent().getExtras().getBoolean("isUpgradeMandatory");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A download started by an earlier resume goes on; no second one starts.
        if (installStarted || downloader != null) {
            return;
        }

        // Without the permission only the dialog is shown; the download starts on a later resume
        // once the permission is held.
        if (!hasStoragePermission()) {
            showPermissionDialog();
            return;
        }

        if (getIntent() == null && getIntent().getExtras() == null) {
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.LTGRAY);
        setContentView(layout);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Downloading " + appName + " " + newVersion);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Stays indeterminate until the first progress callback sets a real maximum.
        progressDialog.setIndeterminate(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Both numbers are in KB because onDownloadProgress shifts the byte counts right by
            // 10.
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        progressDialog.show();

        apkFile = ApkProvider.getFile(this);

        downloader = new ApkDownloader(upgradeUrl, apkFile);
        // The listener is set before start so no callback can arrive without it.
        downloader.setListener(this);
        downloader.start();
    }

    private boolean hasStoragePermission() {
        // Runtime permissions exist only above API 22; on older versions the permission is granted
        // at install and this returns true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && PackageManager.PERMISSION_DENIED == checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(SdkConstants.LOG_TAG, "no write_external_storage");
            return false;
        }
        return true;
    }

    private void showPermissionDialog() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DialogUtils.dismissDialog(dialog);
                // This dialog is also shown after a failed download, when the permission may
                // already be held.
                if (hasStoragePermission()) {
                    // Nothing to ask for after a failed download: start again.
                    recreate();
                    return;
                }
                try {
                    // Looked up by reflection; where Activity has no such method the lookup
                    // throws, and the error is only logged.
                    final Method method = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
                    method.invoke(AutoUpdateActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                } catch (Throwable t) {
                    Log.w(SdkConstants.LOG_TAG, "requestPermissionsMethod error", t);
                }
            }
        };

        String title;
        String message;
        String button = "Get the new version";
        String negativeButton = "don't update";
        DialogInterface.OnClickListener negativeClickListener;

        // For a mandatory update the negative button only goes to the home screen; for an optional
        // one it ends the flow through the callback.
        if (upgradeMandatory) {
            title = "Update required";
            message = "In order to download and save the update, we need to access your device storage";
            button = "Continue";
            negativeButton = "Exit";
            negativeClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The activity is not finished, so returning to the app resumes it and
                    // onResume shows the dialog again while the permission is still missing.
                    final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            };
        } else {
            title = "New version is ready";
            message = "In order to download and save the update, we need to access your device storage";
            negativeClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finishWithCallback();
                }
            };
        }

        final AlertDialog.Builder builder = DialogUtils.createBuilder(this);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton(button, dialogClickListener)
                .setNegativeButton(negativeButton, negativeClickListener)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.v(SdkConstants.LOG_TAG, "Dismissing previous dialog, because visible");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            // Do nothing
        }

        try {
            if (downloader != null) {
                // Stops an unfinished download when the activity goes away; errors here are
                // ignored.
                downloader.cancel();
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public final void onDownloadStarted() {
        // No need to handle
    }

    @Override
    public final void onDownloadFailed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the UI thread so a later onResume or recreate can start a new
                // download.
                downloader = null;
                // The storage dialog is reused after a failure; its positive button restarts the
                // activity through recreate when the permission is held.
                showPermissionDialog();
            }
        });
    }

    @Override
    public final void onDownloadCompleted() {
        Log.d(SdkConstants.LOG_TAG, "onDownloadCompleted: ");
        // Only the dialog update is posted to the UI thread; the installer intent below is built
        // and started at once on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setMessage("Running installer");
                    progressDialog.setIndeterminate(true);
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getApkUri(), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The read grant lets the installer open the content URI that ApkProvider serves on
        // Android 7 and later.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Request code 1 is the value onActivityResult checks before setting installStarted.
        startActivityForResult(intent, 1);
    }

    @Override
    public final void onDownloadProgress(final int bytes, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setIndeterminate(false);
                    // The byte counts become KB by shifting right by 10; for example, a total of
                    // 3,000,000 gives a maximum of 2929 and 1,500,000 bytes give progress 1464.
                    progressDialog.setMax(total >> 10);
                    progressDialog.setProgress(bytes >> 10);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so any return from the installer counts.
        if (requestCode == 1) {
            installStarted = true;
        }

        // Install starts the installer again with code 1, so this method runs again after it
        // returns and, for a mandatory update, shows this dialog again.
        if (upgradeMandatory) {
            DialogUtils.createBuilder(this)
                    .setTitle("Update required")
                    .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
                    .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(getApkUri(), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(intent, 1);
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Intent home = new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(home);
                            // Ends the process after the home screen has been launched.
                            System.exit(0);
                        }
                    })
                    .setIcon(android.R.drawable.ic_popup_sync)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // The back key is consumed, so it cannot close the dialog.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            }
                            return false;
                        }
                    })
                    .setOnCancelListener(null)
                    .show();
        } else {
            finishWithCallback();
        }
    }

    /**
     * Before Android 7 the installer reads only a file:// URI, so the private file is made readable
     * (not writable) to it; later, ApkProvider serves it.
     */
    private Uri getApkUri() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            apkFile.setReadable(true, false);
            return Uri.fromFile(apkFile);
        }
        return ApkProvider.getUri(this);
    }

    private void finishWithCallback() {
        // Without a callback the activity stays open and only the error is logged.
        if (callback == null) {
            Log.e(SdkConstants.LOG_TAG, "AutoUpdateCallback must be set before starting AutoUpdateActivity");
            return;
        }

        callback.onFinished();
        finish();
    }

    /**
     * Must be called before the activity is launched; the reference stays until it is replaced.
     */
    public static void setCallback(final AutoUpdateCallback callback) {
        AutoUpdateActivity.callback = callback;
    }

    public interface AutoUpdateCallback {
        void onFinished();
    }

}
