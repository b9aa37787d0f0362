/*
 * Reads the app's version name from the package manager and keeps a separately stored release
 * version in the private "AppInfo" shared preferences. Both paths fall back to "0", so a caller
 * can compare the built version against the last stored one.
 */
package com.zalvono.sylib.ui3.help;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class HelpPreferences {
    private static final String PREFERENCE = "AppInfo";
    private static final String KEY_RELEASE_VERSION = "release_version";
    private static final String DEFAULT_VERION = "0";

    public static String getReleaseVersionInBuild(Context context) {
        String versionCode = DEFAULT_VERION;
        try {
            // Flag 0 asks only for basic package info; the version name is taken as given.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo != null) {
                versionCode = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // If the package lookup fails, the "0" default is returned.
            e1.printStackTrace();
        }

        return versionCode ;
    }

    public static void setReleaseVersion(Context context, String release_version) {
        // apply writes asynchronously, so the value is visible to later reads in this process at
        // once but may not yet be on disk.
        context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(KEY_RELEASE_VERSION, release_version).apply();
    }

    public static String getReleaseVersion(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(KEY_RELEASE_VERSION, DEFAULT_VERION);
    }
}
