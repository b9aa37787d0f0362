/*
 * Every run of white space is removed, not just trimmed, so a label "My App" becomes "MyApp".
 */
package com.zalvono.sylib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class PackageUtils {

    /**
     * The app's label with white space removed, as used in document URLs ("[APP_NAME]").
     */
    public static String getSynoAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label.toString().replaceAll("\\s+", "");
    }
}
