/*
 * Static helpers that read from a Context whether this process holds a permission and which
 * versionName the installed package reports; the private constructor keeps the class from being
 * instantiated.
 */
package com.welnotix.twid.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class AndroidUtil {
    private AndroidUtil() {
    }

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * The app's versionName, or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName and an unknown package both end as the empty string, so callers
            // never need a null check.
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
