/*
 * Checks against the running device's Build.VERSION.SDK_INT: isAtLeastVersion(LOLLIPOP) holds on
 * API 21 and every later release, while isKitkat holds only on the two exact values.
 */
package com.zalvono.sylib.util;

import android.os.Build;

public class VersionUtil {

    public static boolean isAtLeastVersion(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    /**
     * True only on KitKat (API 19 and its watch variant 20), where secondary storage can be
     * written only inside the app's own package folders.
     */
    public static boolean isKitkat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH;
    }
}
