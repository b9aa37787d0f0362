package com.zalvono.sylibx.applog.ui.ktx

import android.content.Intent

/**
 * Lets the app receiving this intent read the content URIs it carries.
 */
internal fun Intent.grantUriPermission() {
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
