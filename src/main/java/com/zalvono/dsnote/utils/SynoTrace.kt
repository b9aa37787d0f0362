/*
 * Both entry points, for trace setup and for HTTP client interception, do nothing when called.
 */
package com.zalvono.dsnote.utils

import android.content.Context
import com.zalvono.sylibx.syhttp3.SyHttpClient

object SynoTrace {

    @JvmStatic
    fun initTrace(context: Context) {
        // No-op
    }

    @JvmStatic
    fun addNetworkInterceptor(client: SyHttpClient) {
        // No-op
    }

}
