package com.lanviza.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads what the app's manifest declares.
 */
public final class AndroidUtils {

    /**
     * True when the manifest of the activity's app declares the given activity class.
     */
    public static boolean isActivityDeclared(Activity activity, Class activityClass) {
        PackageInfo info = getPackageInfo(activity, PackageManager.GET_ACTIVITIES);
        if (info == null || info.activities == null) {
            return false;
        }
        for (ActivityInfo declared : info.activities) {
            if (declared.name.equals(activityClass.getName())) {
                return true;
            }
        }
        return false;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Null when the package can't be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? null : info.versionName;
    }

    /**
     * -1 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? -1 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
