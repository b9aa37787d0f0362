/*
 * Counts resumes and pauses across all activities to judge whether the app is in the foreground.
 * On the resume that ends a background spell, it decides whether to show the pass code screen.
 * onActivityResumed and onActivityPaused update the counters and call checkForegroundBackground,
 * which switches to foreground at once but to background only after a delayed check on the main
 * looper; that check also takes the background time stamp. isPassCodeDue compares that stamp plus
 * the expiration from PassCodeSettings with now, and isNeedPassCode reads the resumed activity's
 * meta-data. Other lifecycle events are just passed on to the ActivityCallback.
 */
package com.zalvono.sylibx.passcode

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvono.sylibx.passcode.ui.PassCodeActivity
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import com.zalvono.sylibx.passcode.utils.PassCodeUtils

/**
 * Follows the app's activities to tell foreground from background, and opens the pass code screen
 * on resume when the lock is due: the pass code is on and the app was in the background for longer
 * than the chosen expiration. Registered once by the application with [register].
 */
class PassCodeObserver private constructor(
    private val mApplication: Application,
    private val mAppCallback: AppCallback?,
    private val mActivityCallback: ActivityCallback?
) : Application.ActivityLifecycleCallbacks {

    /** Foreground and background changes of the whole app. */
    interface AppCallback {
        fun onForeground()
        fun onBackground()
    }

    /** Every activity lifecycle event, passed on after the observer's own handling. */
    interface ActivityCallback {
        fun onCreated(activity: Activity, savedInstanceState: Bundle?)
        fun onStarted(activity: Activity)
        fun onResumed(activity: Activity)
        fun onPaused(activity: Activity)
        fun onStopped(activity: Activity)
        fun onSaveInstanceState(activity: Activity, outState: Bundle)
        fun onDestroyed(activity: Activity)
    }

    /**
     * On the main looper, so the delayed background check runs on the same thread as the lifecycle
     * callbacks that change the counters.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private var mIsForeground = false
    /**
     * Set by a pause that leaves no activity resumed, and cleared by the delayed check that
     * follows it.
     */
    private var mIsPossibleBackground = false
    /**
     * Both counters only grow, and the app counts as foreground while mResumed is greater than
     * mPaused. For example, A resumed (1,0), A paused (1,1), then B resumed (2,1) is foreground
     * again.
     */
    private var mResumed = 0
    private var mPaused = 0

    /**
     * Set when the pass code must be shown but the resumed activity can not host it; kept until
     * an activity that can is resumed.
     */
    private var mShouldShowPassCode = false
    /**
     * Wall-clock milliseconds taken by the delayed check, not at the pause itself.
     */
    private var mLastBackgroundTimestamp = 0L

    /**
     * Setting true makes the next resume of an activity that can host the screen open it, whatever
     * the expiration or the pass code setting.
     */
    fun setShouldShowPassCode(show: Boolean) {
        mShouldShowPassCode = show
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mActivityCallback?.onCreated(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        mActivityCallback?.onStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        ++mResumed
        // Read before checkForegroundBackground, so isPassCodeDue can tell whether this very
        // resume flipped the app to foreground.
        val isForegroundBeforeResumed = mIsForeground
        // Must run before isPassCodeDue so mIsForeground already counts this resume.
        checkForegroundBackground()
        // When the screen is due but this activity opts out, the flag stays true, and every later
        // resume tries again until an activity that can host it is resumed.
        if (isPassCodeDue(isForegroundBeforeResumed, activity) || mShouldShowPassCode) {
            mShouldShowPassCode = true
            if (isNeedPassCode(activity)) {
                PassCodeUtils.openPassCodeActivity(activity, false)
                mShouldShowPassCode = false
            }
        }
        // Passed on after the pass code may have been opened, so the callback sees the resume
        // last.
        mActivityCallback?.onResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        ++mPaused
        checkForegroundBackground()
        mActivityCallback?.onPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        mActivityCallback?.onStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        mActivityCallback?.onSaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        mActivityCallback?.onDestroyed(activity)
    }

    /**
     * Due only for the resume that brings the app to the foreground, when the pass code is on and
     * the expiration has passed since the app went to the background. Before the first background
     * the time stamp is 0, so it is always due.
     */
    private fun isPassCodeDue(isForegroundBeforeResumed: Boolean, activity: Activity): Boolean {
        // True only when mIsForeground was false before this resume and is true after it.
        val comesToForeground = mIsForeground && !isForegroundBeforeResumed
        if (!comesToForeground || !PassCodeSettings.passCodeEnable || activity is PassCodeActivity) {
            return false
        }
        // For example, a background stamp of 1,000,000 and an expiration of 60,000 make it due
        // from 1,060,000 on. Because the comparison is `<=`, an expiration of 0 makes every return
        // to foreground due.
        val expiration = mLastBackgroundTimestamp + PassCodeSettings.getPassCodeExpirationDuration()
        return expiration <= System.currentTimeMillis()
    }

    /**
     * The pass code screen itself never gets another one on top; other activities opt out with
     * manifest meta-data [METADATA_IS_NEED_PASSCODE_ACTIVITY] set to false.
     */
    private fun isNeedPassCode(activity: Activity): Boolean {
        if (activity is PassCodeActivity) {
            return false
        }
        return try {
            val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            // Missing meta-data, or meta-data without the key, counts as needing the pass code.
            info.metaData?.getBoolean(METADATA_IS_NEED_PASSCODE_ACTIVITY, true) ?: true
        } catch (e: PackageManager.NameNotFoundException) {
            // An activity the package manager does not know also gets the pass code.
            true
        }
    }

    private fun checkForegroundBackground() {
        val currentForeground = mResumed > mPaused
        // The switch to foreground is immediate and clears any pending possible background.
        if (!mIsForeground && currentForeground) {
            Log.d(TAG, "background -> foreground")
            mIsForeground = true
            mIsPossibleBackground = false
            mAppCallback?.onForeground()
        } else if (mIsForeground && !currentForeground) {
            mIsPossibleBackground = true
            // Going to the background is decided 2 s after the last pause, so moving from one
            // activity to the next does not count.
            mHandler.postDelayed({
                if (mIsPossibleBackground && mResumed <= mPaused) {
                    Log.d(TAG, "foreground -> background")
                    mIsForeground = false
                    mAppCallback?.onBackground()
                    // Because it is stamped after the delay, the measured background time starts 2
                    // s after the last pause.
                    mLastBackgroundTimestamp = System.currentTimeMillis()
                }
                // Cleared whether or not the app went to the background, so a later pause starts a
                // fresh possible background.
                mIsPossibleBackground = false
            }, DELAY_TO_DETERMINE_BACKGROUND_MS)
        }
    }

    companion object {
        private const val TAG = "PassCodeObserver"
        private const val DELAY_TO_DETERMINE_BACKGROUND_MS = 2000L
        const val METADATA_IS_NEED_PASSCODE_ACTIVITY = "com.zalvono.sylibx.openpasscode.isNeedPasscodeActivity"

        /**
         * Replaced by each register call; read through instance.
         */
        private var sInstance: PassCodeObserver? = null

        /**
         * @throws IllegalStateException before [register] has run
         */
        @JvmStatic
        val instance: PassCodeObserver
            get() = sInstance ?: throw IllegalStateException("PassCodeObserver.register() must be called first")

        /**
         * Starts observing the application's activities. A later call replaces the observer of
         * the earlier one.
         */
        @JvmStatic
        fun register(application: Application, appCallback: AppCallback?, activityCallback: ActivityCallback?) {
            // Unregisters the earlier observer so two observers never count the same events.
            sInstance?.let { it.mApplication.unregisterActivityLifecycleCallbacks(it) }
            val observer = PassCodeObserver(application, appCallback, activityCallback)
            sInstance = observer
            application.registerActivityLifecycleCallbacks(observer)
        }
    }
}
