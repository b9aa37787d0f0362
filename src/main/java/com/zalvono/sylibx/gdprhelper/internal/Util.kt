/*
 * Reads the app's own version code from the package manager.
 */
package com.zalvono.sylibx.gdprhelper.internal

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

internal object Util {
    /**
     * The installed version code of the app, or 0 when the package manager does not know it.
     */
    @JvmStatic
    fun getAppVersion(context: Context): Long {
        return try {
            // PackageInfoCompat returns a long code on every API level, so callers need no version
            // check of their own.
            PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }
}
