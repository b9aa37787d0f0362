package com.zalvono.sylibx.applog.ui.util

import android.preference.Preference
import android.view.View
import com.zalvono.sylibx.applog.ui.interfaces.IEasterEggCallback
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class EasterEggHandler(
    count: Int,
    timeout: Long = DEFAULT_TIMEOUT,
    callback: ((Int) -> Unit)? = null,
) {
    /**
     * Setup how many times should the view be clicked.
     */
    private val mTriggerCount: Int = count

    /**
     * Callback of the left clicks remaining.
     */
    private var mCallback: ((Int) -> Unit)? = callback

    /**
     * Timeout between each click in milliseconds. A default is 2000 milliseconds.
     */
    private val mTimeout: Long = timeout

    /**
     * Instantiate with an [IEasterEggCallback]. A default timeout is 2000 milliseconds.
     */
    @JvmOverloads
    constructor(
        count: Int,
        timeout: Long = DEFAULT_TIMEOUT,
        callback: IEasterEggCallback? = null
    ) : this(count, timeout, EasterEggCallbackAdapter(callback))

    private var mClickedCount = 0
    private var mTimer: Timer? = null
    private val mLock = ReentrantReadWriteLock()
    private var mBindView: Any? = null

    /**
     * Bind preference for receiving the click event.
     *
     * @param prefs preference to bind
     */
    fun bind(prefs: androidx.preference.Preference) {
        prefs.onPreferenceClickListener = androidx.preference.Preference.OnPreferenceClickListener {
            onClicked()
        }
        mBindView = prefs
    }

    /**
     * Bind preference for receiving the click event.
     *
     * @param prefs preference to bind
     */
    fun bind(prefs: Preference) {
        prefs.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            onClicked()
        }
        mBindView = prefs
    }

    /**
     * Bind view for receiving the click event.
     *
     * @param view view to bind
     */
    fun bind(view: View) {
        view.setOnClickListener { onClicked() }
        mBindView = view
    }

    /**
     * You MUST call me when you do not need this any more.
     */
    fun unbind() {
        // Preference types are checked before View, matching whichever bind overload stored the
        // target.
        when (val view = mBindView) {
            is Preference -> view.onPreferenceClickListener = null
            is androidx.preference.Preference -> view.onPreferenceClickListener = null
            is View -> view.setOnClickListener(null)
        }
        mBindView = null
        // Cancels any pending reset before the count is cleared, so a stale timeout cannot fire
        // after unbind.
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
        mLock.write { mClickedCount = 0 }
    }

    /**
     * Each click cancels the pending timer and starts a new one, so the count resets only after
     * mTimeout ms pass with no click. Always returns true so the preference click counts as
     * handled.
     */
    private fun onClicked(): Boolean {
        if (mTimer != null) {
            mTimer!!.cancel()
        }
        var remained = -1
        // The read and the later write are separate lock sections, so a timeout can reset the
        // count in between.
        val clicked = mLock.read { mClickedCount }
        // Once the count passes mTriggerCount, clicks stop counting and the callback gets -1. With
        // count 5, the fifth click reports 0 and the sixth reports -1.
        if (clicked <= mTriggerCount) {
            mLock.write { mClickedCount++ }
            mTimer = Timer()
            mTimer!!.schedule(TimeoutTask(), mTimeout)
            remained = mTriggerCount - (clicked + 1)
        }
        if (mCallback != null) {
            mCallback!!.invoke(remained)
        }
        return true
    }

    private inner class TimeoutTask : TimerTask() {
        /**
         * Runs on the Timer's own thread, so the reset goes through the write lock.
         */
        override fun run() = mLock.write { mClickedCount = 0 }
    }

    companion object {
        private const val DEFAULT_TIMEOUT = 2000L
    }
}
