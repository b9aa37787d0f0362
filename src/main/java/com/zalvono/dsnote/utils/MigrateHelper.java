/*
 * Keeps one integer schema version per key in a private preferences file, so callers can tell
 * whether a one-time data migration still has to run and can record when it has finished.
 */
package com.zalvono.dsnote.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MigrateHelper {
    private static final String MIGRATE_PREFS = "syno_migrate_prefs";

    /**
     * A key that was never written reads as 0, so on a fresh install any target of 1 or more
     * reports true.
     */
    public static boolean isNeedMigrate(Context context, String key, int toVersion) {
        int fromVer = getCurrentVersion(context, key, 0);
        return toVersion > fromVer;
    }

    public static void updateVersion(Context context, String key, int version) {
        getMigratePrefs(context).edit()
                .putInt(key, version)
                .apply();
    }

    public static int getCurrentVersion(Context context, String key, int def) {
        SharedPreferences sharedPreferences = getMigratePrefs(context);
        return sharedPreferences.getInt(key, def);
    }

    private static SharedPreferences getMigratePrefs(Context context) {
        return context.getSharedPreferences(MIGRATE_PREFS, Context.MODE_PRIVATE);
    }
}
