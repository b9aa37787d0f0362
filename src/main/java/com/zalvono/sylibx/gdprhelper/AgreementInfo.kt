package com.zalvono.sylibx.gdprhelper

import android.content.Context
import com.zalvono.sylibx.gdprhelper.internal.Util
import com.zalvono.sylibx.gdprhelper.internal.Version

/**
 * Contain current app agreement state and previous agreement version.
 */
class AgreementInfo private constructor(
    private val sPrivacyVersion: Int,
    private val sUdcVersion: Int,
    private val sCurrentAppVersion: Long,
    private val sAppType: AppType,
    private val mLastAppVersion: Long,
    private val mAgreedPrivacyVersion: Int,
    private val mAgreedUdcVersion: Int
) {
    /** Check if this app version has been agreed GDPR.  */
    val isAgreed: Boolean
        get() = mAgreedPrivacyVersion == sPrivacyVersion

    /** Check if this app version has been agreed UDC.  */
    val isAgreeUdc: Boolean
        get() = mAgreedUdcVersion == sUdcVersion

    /** Current app type.  */
    val appType: AppType
        get() = sAppType

    /**
     * Show the dialog if this app version hasn't been agreed, or if the app version changed,
     * showing on update is requested and UDC hasn't been agreed.
     */
    fun shouldShowDialog(showDialogWhenUpdate: Boolean): Boolean {
        // A privacy version that differs from the current one, including one never agreed, always
        // shows the dialog.
        return if (!isAgreed) {
            true
        } else {
            // Once privacy is agreed, the dialog shows only after an app version change, when the
            // caller asks for it and the stored UDC version differs from the current one.
            !isAppVersionTheSame && showDialogWhenUpdate && !isAgreeUdc
        }
    }

    private val isAppVersionTheSame: Boolean
        get() = sCurrentAppVersion == mLastAppVersion

    companion object {
        fun create(
            context: Context,
            lastAppVersion: Long,
            agreedPrivacyVersion: Int,
            agreedUdcVersion: Int
        ): AgreementInfo {
            val appType = GDPRHelper.getAppType(context)
            // Current privacy and UDC versions come from the app type, so China and global apps
            // are compared against their own versions.
            return AgreementInfo(
                Version.getPrivacyVersion(appType),
                Version.getUdcVersion(appType),
                Util.getAppVersion(context),
                appType, lastAppVersion,
                agreedPrivacyVersion,
                agreedUdcVersion
            )
        }
    }
}
