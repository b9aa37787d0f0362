package com.zalvono.sylibx.synofile

import android.os.Environment
import java.io.File

/**
 * Storage locations outside the app's own folders.
 */
object SAFUtils {
    /**
     * The root of the primary shared storage, e.g. "/storage/emulated/0".
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getExternalStorageRoot(): File = Environment.getExternalStorageDirectory()
}
