/*
 * Shows a settings row that turns usage data collection on or off, with a title and a summary in
 * which the privacy statement phrase is a tappable link. On each bind it finds the row's views and
 * makes a tap anywhere on the row toggle the checkbox. It then sets the checkbox from UDCHelper
 * and fills in the texts. Changing the checkbox writes the new state to both UDCHelper and
 * GDPRHelper, and turning it off also shows a notice dialog.
 */
package com.zalvono.dsnote.views

import android.app.AlertDialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.zalvono.dsnote.R
import com.zalvono.dsnote.udc.UDCHelper
import com.zalvono.sylibx.gdprhelper.GDPRHelper

class ShareAnalyticsPreference : Preference {
    private var tvSummary: TextView? = null
    private var tvTitle: TextView? = null
    private var checkBox: CheckBox? = null

    /**
     * The layout is expected to hold views with the ids summary, title and share_analytics; a
     * missing one leaves its field null, and the null-safe calls below then skip it.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.preference_share_analytics
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.itemView.apply {
            tvSummary = findViewById(R.id.summary)
            tvTitle = findViewById(R.id.title)
            checkBox = findViewById(R.id.share_analytics)

            // Toggling fires the checkbox's change listener, so a tap on the row and a tap on the
            // box go through the same save path.
            setOnClickListener {
                checkBox?.toggle()
            }
        }
        initCheckBox()
        initDescription()
    }

    private fun initCheckBox() {
        checkBox?.apply {
            // The state is reloaded from UDCHelper on every bind, before this bind's listener is
            // attached, so the assignment does not run through that listener.
            isChecked = UDCHelper.isEnabled()
            setOnCheckedChangeListener { _, isChecked ->
                UDCHelper.setEnabled(isChecked)
                GDPRHelper.setUdcStatus(this@ShareAnalyticsPreference.context, isChecked)
                // Only unchecking shows a dialog; its OK button has no handler and just closes it.
                if (!isChecked) {
                    AlertDialog.Builder(this@ShareAnalyticsPreference.context)
                        .setMessage(R.string.lib_gdpr_disable_effect_next_launch)
                        .setPositiveButton(R.string.str_ok, null)
                        .show()
                }
            }
        }
    }

    private fun initDescription() {
        context?.apply {
            // The "{0}" placeholder in the title string is replaced with the app name.
            tvTitle?.text =
                getString(R.string.share_analytics).replace("{0}", getString(R.string.app_name))

            val privacyStatement = getString(R.string.privacy_statement)
            val text = getString(R.string.share_analytics_desc).replace("{0}", privacyStatement)
            val spannable = SpannableStringBuilder(text)

            // indexOf finds the first match and returns -1 when the description has no privacy
            // statement text, so no link is added; for "See Privacy Statement." with the phrase
            // "Privacy Statement", start is 4 and end is 21.
            val start = text.indexOf(privacyStatement)
            val end = start + privacyStatement.length
            if (start >= 0 && end >= 0) {
                val privacyUri = getString(R.string.privacy_statement_link)
                spannable.setSpan(URLSpan(privacyUri), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            tvSummary?.text = spannable
            // Without LinkMovementMethod the URLSpan would show as link text but taps would not
            // open it.
            tvSummary?.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
