/*
 * Shows the alert dialogs raised when a server certificate fails trust checks, and reports the
 * user's choice through the caller's CallBack. showCertificateAlertDialog builds a message for one
 * certificate and lets an optional plugin replace it. If the user accepts, it stores the
 * certificate through CertificateStorageManager and then calls trust().
 * showGeneralCertificateAlertDialog only explains the failure and ends in unTrust(). Both dialogs
 * use REQUEST_CODE, are built non-cancelable, and are shown through the activity's support
 * FragmentManager.
 */
package com.zalvono.sylibx.sycertificatemanager.util

import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.sycertificatemanager.R
import com.zalvono.sylibx.sycertificatemanager.plugins.PluginManager
import com.zalvono.sylibx.sycertificatemanager.ui.activity.BaseAbstractCertificateManageActivity
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil.ButtonCallBack
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil.CallBack
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtilConst.REQUEST_CODE
import javax.net.ssl.SSLPeerUnverifiedException

object CertificateUtil : AbstractCertificateUtil {

    override fun showCertificateAlertDialog(
        activity: FragmentActivity,
        callBack: CallBack?,
        buttonCallBack: ButtonCallBack?,
        certificateItem: CertificateItem,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>,
    ) {
        // The application context feeds storage and the dialog builder, while the activity itself
        // is still passed for the message and the fragment manager.
        val context = activity.applicationContext
        val certificateStorageManager = CertificateStorageManager.getInstance(context)
        // A resource id of 0 means "not set", so it falls back to the default label. For example,
        // positiveButtonRes = 0 gives R.string.str_certificate_accept.
        val positiveRes =
            if (buttonCallBack != null && buttonCallBack.positiveButtonRes != 0) buttonCallBack.positiveButtonRes else R.string.str_certificate_accept
        val negativeRes =
            if (buttonCallBack != null && buttonCallBack.negativeButtonRes != 0) buttonCallBack.negativeButtonRes else R.string.str_cancel
        var message = getCertificateAlertMessage(activity, certificateItem, certificateManageActivityClass)
        // A plugin returning null keeps the default message, and any non-null result replaces it.
        PluginManager.customMessagePlugin?.onCreateCertAlertDialogMessage(message, activity, certificateItem, certificateManageActivityClass)?.let {
            message = it
        }
        AlertDialogHelper.Builder(context, REQUEST_CODE)
            .setTitle(R.string.str_certificate_not_trust_alert_subject)
            .setMessage(message)
            .setPositiveButton(positiveRes)
            .setNegativeButton(negativeRes)
            .setCancelable(false)
            .setCallBack(object : AbstractAlertDialogHelper.ClickCallbacks {
                override fun onDialogButtonClicked(requestCode: Int, buttonType: Int) {
                    // buttonType 0 is the positive button and 1 the negative one. Any other value
                    // matches neither branch, so no callback fires.
                    when (buttonType) {
                        // positive button
                        0 -> {
                            // The certificate is stored before trust() runs, so code reacting to
                            // trust() can find it already saved. If getInstance returned null,
                            // nothing is stored but trust() still fires.
                            certificateStorageManager?.addTrustedCertificate(certificateItem)
                            callBack?.trust()
                        }

                        // negative button
                        1 -> {
                            callBack?.unTrust()
                        }
                    }
                }
            })
            .setFragmentManger(activity.supportFragmentManager)
            .build()
            .show()
    }

    override fun showGeneralCertificateAlertDialog(
        activity: FragmentActivity,
        throwable: Throwable,
        callBack: CallBack?,
    ) {
        // Only SSLPeerUnverifiedException gets the "certificate replaced" text, and every other
        // throwable gets the generic SSL error text.
        val errorMsg = if (throwable is SSLPeerUnverifiedException) {
            activity.getString(R.string.error_certificate_is_replaced)
        } else {
            activity.getString(R.string.str_connection_ssl_error)
        }
        AlertDialogHelper.Builder(activity, REQUEST_CODE)
            .setTitle(R.string.str_certificate_not_trust_alert_subject)
            .setMessage(errorMsg)
            .setPositiveButton(R.string.str_ok)
            .setCancelable(false)
            .setCallBack(object : AbstractAlertDialogHelper.ClickCallbacks {
                override fun onDialogButtonClicked(requestCode: Int, buttonType: Int) {
                    // The dialog has only an OK button, so the one outcome is unTrust().
                    when (buttonType) {
                        // positive button
                        0 -> {
                            callBack?.unTrust()
                        }
                    }
                }
            })
            .setFragmentManger(activity.supportFragmentManager)
            .build()
            .show()
    }

    override fun isMobile(): Boolean {
        return true
    }
}
