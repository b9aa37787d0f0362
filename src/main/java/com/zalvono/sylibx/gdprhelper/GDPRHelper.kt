/*
 * Keeps the accepted version of each agreement as an int in the "GDPR" preferences, under keys
 * taken from the AppType, and adds the app version of the last check. init puts the AppType and
 * the UDC getter and setter into fields that live only as long as the process. checkAgreement asks
 * AgreementInfo.shouldShowDialog and either calls back at once or shows GdprDialogFragment, while
 * onDialogAgreed records an agreement given in the dialog. getAppType, and with it every call that
 * reads or stores an agreement, throws until init has run.
 */
package com.zalvono.sylibx.gdprhelper

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentManager
import com.zalvono.sylibx.gdprhelper.internal.Util
import com.zalvono.sylibx.gdprhelper.internal.Version

/**
 * Asks for the privacy agreement and the usage-data (UDC) agreement, and keeps which versions of
 * them the user accepted. [init] must run first, from Application.onCreate.
 */
object GDPRHelper {
    const val TAG = "GDPRHelper"
    /**
     * Key under which the caller's bundle travels inside the dialog's arguments.
     */
    internal const val ARG_BUNDLE = "bundle"

    private const val GDPR_PREFS = "GDPR"
    /**
     * Holds the app version saved by the last check that needed no dialog, or by the last
     * agreement; it is handed to AgreementInfo.create, and 0 means it was never stored.
     */
    private const val KEY_LAST_APP_VERSION = "last_app_version"

    /**
     * After an app update the dialog is shown again while the UDC agreement is still missing.
     */
    private const val SHOW_DIALOG_WHEN_UPDATE = true

    /**
     * These are set only by init and are not persisted, so they are null again in a new process
     * until init runs.
     */
    private var sAppType: AppType? = null
    private var sUdcStatusGetter: ((Context) -> Boolean)? = null
    private var sUdcStatusSetter: ((Boolean) -> Boolean)? = null

    /**
     * @param appType china or global app, and the name of the usage-data provider
     * @param lastUdcEnabled whether usage-data collection was on at the last launch; it stands
     * for the UDC agreement when none has been stored yet (installs from before this helper
     * kept it)
     * @param udcStatusGetter reads whether usage-data collection is on now
     * @param udcStatusSetter switches usage-data collection and returns whether it is on afterwards
     */
    @JvmStatic
    fun init(
        context: Context,
        appType: AppType,
        lastUdcEnabled: Boolean,
        udcStatusGetter: (Context) -> Boolean,
        udcStatusSetter: (Boolean) -> Boolean
    ) {
        sAppType = appType
        sUdcStatusGetter = udcStatusGetter
        sUdcStatusSetter = udcStatusSetter

        // A migration step: when lastUdcEnabled is true and no UDC key exists, the current UDC
        // version is stored as agreed. Once the key exists, even holding NOT_AGREED, this never
        // writes again; when lastUdcEnabled is false nothing is written, and reads default to
        // NOT_AGREED.
        val prefs = getPrefs(context)
        if (lastUdcEnabled && !prefs.contains(appType.udcVersionPrefsKey)) {
            prefs.edit().putInt(appType.udcVersionPrefsKey, Version.getUdcVersion(appType)).apply()
        }
    }

    /**
     * @throws IllegalStateException when [init] has not run
     */
    @JvmStatic
    fun getAppType(context: Context): AppType =
        sAppType ?: throw IllegalStateException("GDPRHelper.init() must be called first")

    /** What the user has agreed to so far. */
    @JvmStatic
    fun getAgreementInfo(context: Context): AgreementInfo {
        val appType = getAppType(context)
        val prefs = getPrefs(context)
        // Missing keys read as 0 for the app version and as NOT_AGREED for each agreement, which
        // is the state of a fresh install.
        return AgreementInfo.create(
            context,
            prefs.getLong(KEY_LAST_APP_VERSION, 0L),
            prefs.getInt(appType.privacyVersionPrefsKey, Version.NOT_AGREED),
            prefs.getInt(appType.udcVersionPrefsKey, Version.NOT_AGREED)
        )
    }

    /**
     * Records the user's usage-data choice made outside the dialog, e.g. in the settings. It only
     * stores the agreement; switching the collection is the caller's job.
     */
    @JvmStatic
    fun setUdcStatus(context: Context, enabled: Boolean) {
        // Storing NOT_AGREED, rather than removing the key, keeps init's migration from marking
        // the user as agreed again at the next launch.
        val appType = getAppType(context)
        getPrefs(context).edit()
            .putInt(appType.udcVersionPrefsKey,
                if (enabled) Version.getUdcVersion(appType) else Version.NOT_AGREED)
            .apply()
    }

    /**
     * Shows the agreement dialog when the user still has to agree; otherwise calls back at once
     * with agreedJustNow false. When the dialog is already showing, only its bundle is replaced.
     * The host activity (or the parent fragment) of the dialog must implement [Callbacks].
     *
     * @param bundle handed back in [Callbacks.onGDPRAgreed]
     */
    @JvmStatic
    fun checkAgreement(callbacks: Callbacks, fragmentManager: FragmentManager, bundle: Bundle?) {
        // A dialog already added under TAG only receives the new bundle; the callbacks of this
        // call are not used, and no check runs.
        val existing = fragmentManager.findFragmentByTag(TAG)
        if (existing is GdprDialogFragment) {
            existing.updateBundle(bundle)
            return
        }

        // An Activity is itself a Context; a Fragment must be attached, because requireContext
        // throws otherwise.
        val context = when (callbacks) {
            is Context -> callbacks
            is androidx.fragment.app.Fragment -> callbacks.requireContext()
            else -> throw IllegalArgumentException(
                "Give Fragment/Activity implements Callbacks as first argument is required")
        }

        val info = getAgreementInfo(context)
        // When no dialog is needed, the current app version is saved before the callback, so the
        // next check compares against it.
        if (!info.shouldShowDialog(SHOW_DIALOG_WHEN_UPDATE)) {
            saveAppVersion(context)
            callbacks.onGDPRAgreed(false, info, bundle)
            return
        }

        val dialog = GdprDialogFragment()
        // The caller's bundle is nested under ARG_BUNDLE; null is allowed and is stored as null.
        dialog.arguments = Bundle().apply { putBundle(ARG_BUNDLE, bundle) }
        // show throws IllegalStateException after the host has saved its state; in that case only
        // a log entry is written, and no callback follows.
        try {
            dialog.show(fragmentManager, TAG)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "show GDPR dialog fail", e)
        }
    }

    /** Whether usage-data collection is on now, as the app reports it. */
    internal fun isUdcEnabled(context: Context): Boolean =
        sUdcStatusGetter?.invoke(context) ?: getAgreementInfo(context).isAgreeUdc

    /**
     * Stores the agreement given in the dialog and applies the usage-data choice.
     */
    internal fun onDialogAgreed(context: Context, udcChecked: Boolean): AgreementInfo {
        val appType = getAppType(context)
        // The setter's result wins over the checkbox: if collection still reports off after a
        // request to enable it, NOT_AGREED is stored. Without a setter, the checkbox value is
        // used.
        val udcEnabled = sUdcStatusSetter?.invoke(udcChecked) ?: udcChecked
        // All three values go into one edit. apply updates the in-memory preferences at once, so
        // the getAgreementInfo call below already sees them while the disk write happens later.
        getPrefs(context).edit()
            .putInt(appType.privacyVersionPrefsKey, Version.getPrivacyVersion(appType))
            .putInt(appType.udcVersionPrefsKey,
                if (udcEnabled) Version.getUdcVersion(appType) else Version.NOT_AGREED)
            .putLong(KEY_LAST_APP_VERSION, Util.getAppVersion(context))
            .apply()
        return getAgreementInfo(context)
    }

    private fun saveAppVersion(context: Context) {
        getPrefs(context).edit().putLong(KEY_LAST_APP_VERSION, Util.getAppVersion(context)).apply()
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(GDPR_PREFS, Context.MODE_PRIVATE)

    interface Callbacks {
        /**
         * @param agreedJustNow true when the user agreed in the dialog just now, false when the
         * agreement was stored before
         * @param info the agreement now stored
         * @param bundle the bundle given to [checkAgreement]
         */
        fun onGDPRAgreed(agreedJustNow: Boolean, info: AgreementInfo, bundle: Bundle?)
    }
}
