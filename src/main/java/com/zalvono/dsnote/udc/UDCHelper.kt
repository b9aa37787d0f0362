package com.zalvono.dsnote.udc

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * Collect User Data Consent and Firebase features.
 *
 * How UDC works on DSNote:
 * --------------------------------
 * 1. If the user agreed to UDC, Firebase will start at next launch.
 * 2. [setEnabled] turns Crashlytics and Analytics data collection on or off for the current launch.
 */
internal object UDCHelper : UDCHelperContract {
  /**
   * Preference name for shared preference.
   */
  private const val PREFS_UDC = "pref_udc"
  /** the key to determine user enables or not */
  private const val KEY_ENABLED = "enabled"

  /**
   * Constant flag: while true, isEnabled reads the stored consent; the else branch that forces
   * collection on is never taken.
   */
  private const val IS_RELEASE = true

  override fun isEnabled(): Boolean {
    return if (IS_RELEASE) {
      // Defaults to false, so nothing is collected until consent has been stored at least once.
      prefs.getBoolean(KEY_ENABLED, false)
    } else {
      true
    }
  }

  override fun setEnabled(enable: Boolean) {
    prefs.edit().putBoolean(KEY_ENABLED, enable).apply()
    crashlytics?.setCrashlyticsCollectionEnabled(enable)
    analytics?.setAnalyticsCollectionEnabled(enable)
    // The subject is created lazily from isEnabled(); because prefs are written first, a first
    // access here seeds it with the new value.
    mSubject.onNext(enable)
  }

  /** The subject to observe UDC isEnabled changes */
  private val mSubject by lazy { BehaviorSubject.createDefault(isEnabled()) }

  override fun getEnabledChangeObservable(): Observable<Boolean> =
    mSubject.observeOn(AndroidSchedulers.mainThread())

  override fun onGdprResult(fromDialog: Boolean, info: AgreementInfo) {
    // Agreeing only logs here; when fromDialog is false the stored flag is unchanged, so
    // collection waits for the next launch.
    if (!isEnabled() && info.isAgreeUdc) {
      SyLog.i("Firebase UDC is agreed, service will start at next launch")
    }
    // Any refusal drops queued crash reports, even when the stored flag was already false.
    if (!info.isAgreeUdc) {
      deleteUnsentReport()
    }
    if (fromDialog) {
      setEnabled(info.isAgreeUdc)
    }
  }

  override fun logEvent(event: String, bundle: Bundle?) {
    analytics?.logEvent(event, bundle)
  }

  override fun deleteUnsentReport() {
    crashlytics?.deleteUnsentReports()
  }

  override fun logException(tag: String, msg: String, tr: Throwable?) {
    val crashlytics = crashlytics ?: return
    try {
      crashlytics.setCustomKey("tag", tag)
      crashlytics.setCustomKey("msg", msg)
      if (tr == null) {
        // Without a throwable, a placeholder exception is recorded so the tag and msg custom keys
        // still reach a report.
        crashlytics.recordException(DSnoteFakeException())
      } else {
        crashlytics.setCustomKey("throwable", tr.toString())
        crashlytics.recordException(tr)
      }
    } catch (ignored: Exception) {
      // Ignore
    }
  }

  /** Exception for Firebase report */
  private class DSnoteFakeException : Exception()

  private val context: Context get() = SynoContextProvider.get()
  /**
   * Getters resolve the context, prefs and Firebase instances on every access instead of caching
   * them.
   */
  private val prefs: SharedPreferences get() = context.getSharedPreferences(
    PREFS_UDC, Context.MODE_PRIVATE
  )
  /**
   * Firebase runs only when the build has given the app a Firebase configuration (google-services),
   * which sets up the default FirebaseApp at start. Without one, both are null and usage-data
   * collection does nothing.
   */
  private val firebaseReady: Boolean get() = FirebaseApp.getApps(context).isNotEmpty()
  private val crashlytics: FirebaseCrashlytics? get() = if (firebaseReady) FirebaseCrashlytics.getInstance() else null
  private val analytics: FirebaseAnalytics? get() = if (firebaseReady) FirebaseAnalytics.getInstance(context) else null
}
