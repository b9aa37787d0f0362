/*
 * Shows the agreement dialog and reports acceptance to a Callbacks owner found on attach. onAttach
 * picks the target, either the parent fragment or the host activity. onCreateView fills the text,
 * links, usage-data check box and button from the AppType that GDPRHelper reports. The accept
 * click stores the choice through GDPRHelper.onDialogAgreed, reports it with the caller's bundle
 * and dismisses. onResume reads the stored agreement again, so a user who already agreed is passed
 * on at once. The caller's bundle travels in the fragment arguments under GDPRHelper.ARG_BUNDLE
 * and can be replaced with updateBundle.
 */
package com.zalvono.sylibx.gdprhelper

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * The agreement dialog: the privacy text with its links, the usage-data option and the accept
 * button. It can not be cancelled; accepting is the only way on.
 */
internal class GdprDialogFragment : DialogFragment() {
    /**
     * Set in onAttach and read only by the accept click and onResume, which both come after
     * attach.
     */
    private lateinit var mCallbacks: GDPRHelper.Callbacks

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements Callbacks takes precedence over the host activity.
        mCallbacks = parentFragment as? GDPRHelper.Callbacks
            ?: context as? GDPRHelper.Callbacks
            ?: throw ClassCastException("$context must implement ${GDPRHelper.TAG}.Callbacks")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_GDPR_Dialog)
        // Back presses and outside touches do nothing, so the dialog closes only through the
        // accept click or the onResume check, and both report onGDPRAgreed first.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val context = inflater.context
        val appType = GDPRHelper.getAppType(context)
        val view = inflater.inflate(R.layout.dialog_gdpr_layout, container, false)

        view.findViewById<TextView>(R.id.intro_title).setText(R.string.lib_gdpr_tos_title)
        view.findViewById<TextView>(R.id.intro_content).apply {
            text = buildContent(context, appType)
            // Without a movement method the URLSpans from buildContent are drawn but do not
            // respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        val udcOption = view.findViewById<CheckBox>(R.id.description)
        // A resource id of 0 means the app type names no provider, and an empty string is
        // formatted into the option text instead.
        val provider = if (appType.udcProviderResId != 0) context.getString(appType.udcProviderResId) else ""
        udcOption.text = context.getString(
            if (appType.isChina) R.string.lib_gdpr_udc_option_cn_desc else R.string.lib_gdpr_udc_option_desc,
            provider)
        // After a re-creation the check box keeps the user's last choice through its saved state.
        if (savedInstanceState == null) {
            // Only the first creation takes the stored setting; a restored dialog keeps what the
            // check box saved.
            udcOption.isChecked = GDPRHelper.isUdcEnabled(context)
        }

        view.findViewById<Button>(R.id.gdpr_agree).apply {
            setText(if (appType.isChina) R.string.lib_gdpr_tos_btn_cn_udc_accept else R.string.lib_gdpr_tos_btn_accept)
            setOnClickListener {
                // Stores the agreement with the check box state as it is at the click, and returns
                // the info passed to the callback.
                val info = GDPRHelper.onDialogAgreed(context, udcOption.isChecked)
                mCallbacks.onGDPRAgreed(true, info, getBundle())
                // Unlike dismiss, this does not throw when the click lands after the activity
                // saved its state.
                dismissAllowingStateLoss()
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Covers agreement given elsewhere while the dialog sat in the background.
        val info = GDPRHelper.getAgreementInfo(requireContext())
        if (info.isAgreed) {
            mCallbacks.onGDPRAgreed(true, info, getBundle())
            dismissAllowingStateLoss()
        }
    }

    /**
     * Null when there are no arguments or no bundle was stored under the key.
     */
    fun getBundle(): Bundle? = arguments?.getBundle(GDPRHelper.ARG_BUNDLE)

    /**
     * Creates the arguments when there are none, so a bundle can be set on a fragment built
     * without arguments.
     */
    fun updateBundle(bundle: Bundle?) {
        (arguments ?: Bundle().also { arguments = it }).putBundle(GDPRHelper.ARG_BUNDLE, bundle)
    }

    /**
     * Builds the body text, a blank line, the privacy link, a line break and the EULA link; the
     * China app type switches the body and both URLs.
     */
    private fun buildContent(context: Context, appType: AppType): CharSequence {
        val text = SpannableStringBuilder(context.getString(
            if (appType.isChina) R.string.lib_gdpr_tos_content_cn else R.string.lib_gdpr_tos_content))
        text.append("\n\n")
        appendLink(text, context.getString(R.string.lib_gdpr_privacy_link), context.getString(
            if (appType.isChina) R.string.privacy_url_china else R.string.privacy_url_global))
        text.append("\n")
        appendLink(text, context.getString(R.string.lib_gdpr_eula_link), context.getString(
            if (appType.isChina) R.string.eula_url_china else R.string.eula_url_global))
        return text
    }

    private fun appendLink(text: SpannableStringBuilder, label: String, url: String) {
        // Taken before the append, so the span covers the label alone. For example, with 122
        // characters already in the text and a 7-letter label, the span covers 122 to 129.
        val start = text.length
        text.append(label)
        // With EXCLUSIVE_EXCLUSIVE, text appended later, such as the line break and the next
        // label, does not join this link.
        text.setSpan(URLSpan(url), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
