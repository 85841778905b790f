/*
 * Fills two static strings from the package manager: first the package name, then the version
 * name. Each lookup that fails is logged and leaves its field at its previous value. load must run
 * before anything reads these fields, which start as empty strings.
 */
package app.data.mapping;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import no.dalletro.application.AppLog;

public class AppInfo {
    public static String packageName = "";
    public static String versionName = "";

    /**
     * Both the package name and the package manager come from the application context, so any
     * context from this app gives the same result.
     */
    public static void load(Context context) {
        packageName = context.getApplicationContext().getPackageName();
        PackageInfo pInfo = null;

        PackageManager packageManager = context.getApplicationContext().getPackageManager();

        ApplicationInfo ai = null;
        try {
            // A NameNotFoundException is logged and leaves ai null, which skips the block below.
            ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
        }
        if(ai!=null) {
            String apkPath = ai.sourceDir;
            File apkFile = new File(apkPath);
            long lastModified = apkFile.lastModified();
            // FLAG_SYSTEM is the lowest flag bit, so the mask yields 1 for a system app and 0
            // otherwise.
            boolean systemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
            String launchableAppName;
            if (systemApp) {
                launchableAppName = (String) packageManager.getApplicationLabel(ai);
            } else {
                launchableAppName = (String) packageManager.getApplicationLabel(ai);
            }
        }

        try {
            // Flags 0 asks only for the basic package info, which includes versionName.
            pInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
        }
        if (pInfo != null) {
            versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
        }
    }
}
