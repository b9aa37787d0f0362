/*
 * Sends the library's log lines to Android's Log. Debug output depends on a global switch, while
 * errors are always written.
 */
package com.zalvono.sylibx.syhttp3.logger

import android.util.Log

/**
 * Log sink of the HTTP library; debug lines are written only while [enabled] is set.
 */
object SyHttpLog {
    @JvmStatic
    var enabled: Boolean = false

    @JvmStatic
    fun d(tag: String, message: String) {
        if (enabled) {
            Log.d(tag, message)
        }
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
