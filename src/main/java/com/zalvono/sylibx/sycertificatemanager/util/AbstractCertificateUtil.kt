/*
 * Turns a certificate or SSL failure into a warning for the user: an in-app dialog when a
 * FragmentActivity is at hand, or a system notification when only a Context is. The
 * handleCertificateError overloads fill in missing arguments and filter the throwable, then pass
 * to one private path per route. Both paths look up the stored CertificateItem for the address
 * through CertificateStorageManager and build a message from the same three-placeholder string
 * resource. Implementers supply isMobile and the two dialog methods. The dialog path first checks
 * for a fragment tagged "AlertFragment", the tag AlertDialogHelper.AlertFragment shows under, so
 * only one dialog is shown at a time.
 */
package com.zalvono.sylibx.sycertificatemanager.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.sycertificatemanager.core.R
import com.zalvono.sylibx.sycertificatemanager.helper.NotificationHelper
import com.zalvono.sylibx.sycertificatemanager.model.NotificationAttribute
import com.zalvono.sylibx.sycertificatemanager.plugins.PluginManager
import com.zalvono.sylibx.sycertificatemanager.ui.activity.BaseAbstractCertificateManageActivity
import com.zalvono.sylibx.sycertificatemanager.ui.span.CertificateSpan
import com.zalvono.sylibx.sycertificatemanager.ui.span.CertificateURLSpan
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

interface AbstractCertificateUtil {

    interface CallBack {
        /**
         * Callback for Trust
         */
        fun trust()

        /**
         * Callback for Not Trust
         */
        fun unTrust()
    }

    /**
     * Only the dialog routes pass this on; every overload without a buttonCallBack parameter
     * passes null.
     */
    interface ButtonCallBack {

        /**
         *  The resource id of positive button text
         */
        val positiveButtonRes: Int

        /**
         *  The resource id of negative button text
         */
        val negativeButtonRes: Int
    }

    /**
     * Decides whether the message gets the how-to text in {2} and a link span over it; when false,
     * {2} becomes empty and no URL span is added.
     */
    fun isMobile(): Boolean
    fun showCertificateAlertDialog(
        activity: FragmentActivity,
        callBack: CallBack?,
        buttonCallBack: ButtonCallBack?,
        certificateItem: CertificateItem,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    )
    fun showGeneralCertificateAlertDialog(
        activity: FragmentActivity,
        throwable: Throwable,
        callBack: CallBack?
    )

    /**
     * Builds the clickable dialog message: placeholders are filled first, then spans are laid over
     * the places where the inserted texts end up. Any exception in the process gives an empty
     * string instead of a partial message.
     */
    fun getCertificateAlertMessage(
        activity: FragmentActivity,
        certificateItem: CertificateItem,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    ): CharSequence {
        val context = activity.applicationContext
        return try {
            val address = certificateItem.userInputAddress
            var rtn = context.getString(R.string.str_android_certificate_not_trust_alert_content)
            val viewDetail = context.getString(R.string.str_view_certificate_detail)
            val link =
                if (isMobile()) context.getString(R.string.str_how_to_create_trusted_certificate) else ""
            // A null address leaves {0} empty. Example: with a template "Host {0}: {1}" and an
            // empty address, rtn becomes "Host : View details".
            rtn = rtn.replace("{0}", address ?: "")
                .replace("{1}", viewDetail)
                .replace("{2}", link)
            val spannableStringBuilder = SpannableStringBuilder(rtn)
            // indexOf finds the first match, so if the address itself contains the view-detail
            // text, the span lands there. Example: in "Host a: View details", the index is 8 and
            // the end is 8 + 12 = 20.
            val viewDetailIndex = rtn.indexOf(viewDetail)
            val viewDetailWithQueryEndIndex = viewDetailIndex + viewDetail.length
            spannableStringBuilder.setSpan(
                CertificateSpan(
                    context,
                    certificateItem,
                    certificateManageActivityClass
                ),
                viewDetailIndex,
                viewDetailWithQueryEndIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Checked again, not kept from the first call, so isMobile is queried twice per
            // message.
            if (isMobile()) {
                val linkStartIndex = rtn.indexOf(link)
                val linkEndIndex = linkStartIndex + link.length
                val synologyUrlSpan =
                    CertificateURLSpan(
                        "https://docs.example/knowledgebase/tutorial/How_to_enable_HTTPS_and_create_a_certificate_signing_request",
                        context
                    )
                spannableStringBuilder.setSpan(
                    synologyUrlSpan,
                    linkStartIndex,
                    linkEndIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            spannableStringBuilder
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Unlike the throwable-based overloads, this one has no SSL type check and no storage lookup:
     * the caller's item is shown as long as the activity is alive and no alert fragment exists.
     */
    fun handleCertificateError(
        certificateItem: CertificateItem,
        callBack: CallBack?,
        activity: FragmentActivity,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    ) {
        // A dialog fragment cannot be shown on an activity that is going away.
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }

        // Avoid to show duplicate dialog
        if (isDialogAlreadyShown(activity)) {
            return
        }

        showCertificateAlertDialog(
            activity,
            callBack,
            null,
            certificateItem,
            certificateManageActivityClass
        )
    }

    /**
     * Notification route for callers without an activity. Throwables that are not SSL handshake or
     * peer-verification failures are ignored without any output.
     */
    fun handleCertificateError(
        userInputAddress: String?,
        throwable: Throwable,
        context: Context,
        notificationAttribute: NotificationAttribute
    ) {
        if (throwable is SSLHandshakeException || throwable is SSLPeerUnverifiedException) {
            showCertificateAlertNotification(userInputAddress, context, notificationAttribute)
        }
    }

    /**
     * Same as the overload above with no address, so the storage lookup gets null.
     */
    fun handleCertificateError(
        throwable: Throwable,
        context: Context,
        notificationAttribute: NotificationAttribute
    ) {
        handleCertificateError(null, throwable, context, notificationAttribute)
    }

    /**
     * Passes a null ButtonCallBack.
     */
    fun handleCertificateError(
        userInputAddress: String?,
        throwable: Throwable,
        activity: FragmentActivity,
        callBack: CallBack?,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    ) {
        handleCertificateError(
            userInputAddress,
            throwable,
            activity,
            callBack,
            null,
            certificateManageActivityClass
        )
    }

    fun handleCertificateError(
        throwable: Throwable,
        activity: FragmentActivity,
        callBack: CallBack?,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    ) {
        handleCertificateError(null, throwable, activity, callBack, null, certificateManageActivityClass)
    }

    /**
     * Every activity-based overload except the CertificateItem one ends here. Only the two SSL
     * exception types lead to a dialog; any other throwable is dropped.
     */
    fun handleCertificateError(
        userInputAddress: String?,
        throwable: Throwable,
        activity: FragmentActivity,
        callBack: CallBack?,
        buttonCallBack: ButtonCallBack?,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    ) {
        if (throwable is SSLHandshakeException || throwable is SSLPeerUnverifiedException) {
            showCertificateAlertDialogIfNecessary(
                userInputAddress,
                activity,
                callBack,
                buttonCallBack,
                certificateManageActivityClass,
                throwable
            )
        }
    }

    fun handleCertificateError(
        throwable: Throwable,
        activity: FragmentActivity,
        callBack: CallBack?,
        buttonCallBack: ButtonCallBack?,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>
    ) {
        handleCertificateError(
            null,
            throwable,
            activity,
            callBack,
            buttonCallBack,
            certificateManageActivityClass
        )
    }

    /**
     * Order matters: the cheap lifecycle and duplicate checks run before the storage lookup, so
     * nothing is read when no dialog could be shown.
     */
    private fun showCertificateAlertDialogIfNecessary(
        userInputAddress: String?,
        activity: FragmentActivity,
        callBack: CallBack?,
        buttonCallBack: ButtonCallBack?,
        certificateManageActivityClass: Class<out BaseAbstractCertificateManageActivity>,
        throwable: Throwable
    ) {
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }

        // Avoid to show duplicate dialog
        if (isDialogAlreadyShown(activity)) {
            return
        }

        // A null address is passed through unchanged.
        val certificateItem =
            CertificateStorageManager.getCurrentUsedCertificateItem(userInputAddress)
        // Without a stored item, there is no certificate to show details for, so the generic
        // dialog gets the raw throwable instead.
        if (certificateItem == null) {
            showGeneralCertificateAlertDialog(activity, throwable, callBack)
            return
        }

        // A legal certificate ends the method without any dialog, even though an SSL exception
        // occurred.
        val legalCertificate = CertificateStorageManager.isLegalCertificate()
        if (!legalCertificate) {
            showCertificateAlertDialog(
                activity,
                callBack,
                buttonCallBack,
                certificateItem,
                certificateManageActivityClass
            )
        }
    }

    /**
     * Only the tag is checked, so any fragment under the tag "AlertFragment", whatever its type,
     * blocks a new dialog.
     */
    private fun isDialogAlreadyShown(activity: FragmentActivity): Boolean {
        val fragmentManager = activity.supportFragmentManager
        val dialogShown =
            fragmentManager.findFragmentByTag("AlertFragment") != null
        return dialogShown
    }

    /**
     * Builds an auto-cancelling notification with the plain-text message. A custom message plugin,
     * if registered, may replace the body.
     */
    private fun showCertificateAlertNotification(
        userInputAddress: String?,
        context: Context,
        attribute: NotificationAttribute
    ) {
        val certificateItem =
            CertificateStorageManager.getCurrentUsedCertificateItem(userInputAddress)
        val notificationTitle = context.getString(R.string.str_certificate_not_trust_alert_subject)
        // Calls the private Context overload, which gives plain text without spans.
        var notificationBody = getCertificateAlertMessage(context, certificateItem)
        val plugin = PluginManager.customMessagePlugin
        if (plugin != null) {
            // A null result from the plugin keeps the default body.
            notificationBody = plugin.onCreateCertNotificationMessage(
                notificationBody, context, certificateItem
            ) ?: notificationBody
        }
        val builder = NotificationCompat.Builder(context)
            .setAutoCancel(true)
            .setContentTitle(notificationTitle)
            .setContentText(notificationBody)
        // A smallIcon of 0 means unset, and builder.setSmallIcon is skipped.
        if (attribute.smallIcon != 0) {
            builder.setSmallIcon(attribute.smallIcon)
        }
        if (attribute.intent != null) {
            builder.setContentIntent(attribute.intent)
        }
        // Every certificate notification is posted with the same fixed id from
        // CertificateUtilConst.
        NotificationHelper.getInstance(context)
            .showNotification(builder, CertificateUtilConst.NOTIFICATION_ID)
    }

    /**
     * Plain-text version of the dialog message for notifications. It differs in three ways: a null
     * item gives the generic SSL error string, the how-to text is always put in {2} regardless of
     * isMobile, and no spans are added.
     */
    private fun getCertificateAlertMessage(
        context: Context,
        certificateItem: CertificateItem?
    ): CharSequence {
        if (certificateItem == null) {
            return context.getString(R.string.error_ssl)
        }
        return try {
            val address = certificateItem.userInputAddress
            var rtn = context.getString(R.string.str_android_certificate_not_trust_alert_content)
            val viewDetail = context.getString(R.string.str_view_certificate_detail)
            val link = context.getString(R.string.str_how_to_create_trusted_certificate)
            rtn = rtn.replace("{0}", address ?: "")
                .replace("{1}", viewDetail)
                .replace("{2}", link)

            rtn
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
