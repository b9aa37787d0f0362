/*
 * Supplies the app data directory path and a delete that falls back to delete-on-exit, ignoring
 * any exception.
 */
package com.zalvono.sylibx.applog.core.internal

import android.content.Context

import java.io.File

internal fun Context.getAppDataDirPath() = dataDir.absolutePath

internal fun File.doDelete() {
    try {
        if (!delete())
            deleteOnExit()
    } catch (e: Exception) {
    }
}
