/*
 * Decides from a link's scheme and host whether it stays in the document view or goes to another
 * app through an intent.
 */
package com.zalvono.sylibx.ui.documents.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Which links of a document page leave the document view.
 */
internal object UrlUtil {
    private const val LOCAL_CONTENT_HOST = "appassets.androidplatform.net"

    /**
     * An intent opening the link in another app, or null for the document's own local pages,
     * which the document view loads itself. Mail links open a mail app, other links a viewer.
     */
    @JvmStatic
    fun getWebPageIntent(context: Context, url: String): Intent? {
        val uri = Uri.parse(url)
        // A link without a scheme, such as a relative one, yields null; the scheme is lowercased,
        // so "HTTPS" matches too.
        val scheme = uri.scheme?.lowercase() ?: return null
        if ((scheme == "http" || scheme == "https") && LOCAL_CONTENT_HOST.equals(uri.host, ignoreCase = true)) {
            return null
        }
        val action = if (scheme == "mailto") Intent.ACTION_SENDTO else Intent.ACTION_VIEW
        return Intent(action, uri).apply {
            if (context !is android.app.Activity) {
                // Starting an activity from a non-Activity context needs a new task, or the start
                // fails.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }
}
