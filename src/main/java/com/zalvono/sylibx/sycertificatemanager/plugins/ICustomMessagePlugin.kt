/*
 * Hooks that let a host rewrite certificate alert-dialog and notification texts and fill the list
 * screen's header, setup-link and empty-state views. Each text hook receives the default text and
 * returns the text to show.
 */
package com.zalvono.sylibx.sycertificatemanager.plugins

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.ui.activity.BaseAbstractCertificateManageActivity

interface ICustomMessagePlugin {
    fun onCreateCertAlertDialogMessage(
        original: CharSequence,
        activity: FragmentActivity,
        certificateItem: CertificateItem,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    ): CharSequence

    /**
     * Unlike the dialog hook, the certificate item may be null here.
     */
    fun onCreateCertNotificationMessage(
        original: CharSequence, context: Context, certificateItem: CertificateItem?
    ): CharSequence

    fun onSetupAllCertListContentMessage(headerTitleView: TextView, howToSetupLinkView: TextView)

    fun onSetupAllCertListEmptyLearnMore(emptyLearMoreView: TextView)
}
