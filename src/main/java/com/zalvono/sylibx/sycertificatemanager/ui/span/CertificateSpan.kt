/*
 * A clickable text span that draws in the primary color without an underline. When tapped, it
 * opens the given activity for this one certificate, passed as a bundle, with removal turned off.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.span

import android.content.Context
import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.core.R
import com.zalvono.sylibx.sycertificatemanager.ui.activity.BaseAbstractCertificateManageActivity

class CertificateSpan(private val context: Context, private val certificateItem: CertificateItem, private val clazz: Class<out BaseAbstractCertificateManageActivity>) :
    ClickableSpan() {
    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        // The color is looked up through the application context, not the context passed in.
        textPaint.color = ContextCompat.getColor(context.applicationContext, R.color.colorPrimary)
        textPaint.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // Open the given activity showing the info of this single certificate
        context.startActivity(Intent(context, clazz).apply {
            putExtra("args_certificate_item", certificateItem.toBundle())
            putExtra("show_single_certificate_info", true)
            putExtra("args_can_remove", false)
            // The span's context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
