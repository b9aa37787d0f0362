/*
 * A link span that draws in the app's primary colour and, on click, sends an ACTION_VIEW intent
 * for its URL through the stored context.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.span

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.zalvono.sylibx.sycertificatemanager.core.R

/**
 * A link span in the certificate alert, coloured like [CertificateSpan] and without underline,
 * that opens its URL in a browser. It starts the browser from the given (application) context.
 */
class CertificateURLSpan(url: String, private val context: Context) : URLSpan(url) {
    override fun updateDrawState(textPaint: TextPaint) {
        // The parent applies its link colour and underline first; both are replaced on the next
        // lines.
        super.updateDrawState(textPaint)
        textPaint.color = ContextCompat.getColor(context.applicationContext, R.color.colorPrimary)
        textPaint.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // Uri.parse does not check the text, so a bad URL shows up only when no activity accepts
        // the intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // The context may not be an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can open the link.
        }
    }
}
