/*
 * Classifies the device by its smallest screen width in dp, read from the current configuration on
 * every call.
 */
package com.zalvono.lib.util;

import android.content.Context;

/**
 * Device class from the smallest screen width: below 600 dp a phone, 600 to 719 dp a 7-inch
 * tablet, from 720 dp a large tablet.
 */
public class DeviceUtil {

    public static boolean isTablet(Context context) {
        return getSmallestWidthDp(context) >= 600;
    }

    public static boolean is7inchTablet(Context context) {
        int width = getSmallestWidthDp(context);
        // Example: 411 dp is a phone, 600 is a 7-inch tablet, and 800 is a tablet but not a 7-inch
        // one.
        return width >= 600 && width < 720;
    }

    public static boolean isMobile(Context context) {
        return !isTablet(context);
    }

    private static int getSmallestWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }
}
