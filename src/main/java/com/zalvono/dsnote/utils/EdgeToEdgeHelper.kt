package com.zalvono.dsnote.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zalvono.sylibx.ui.style.InsetsHelper

/**
 * Helper class for applying Edge-to-Edge display to Activities, Fragments, and Dialogs.
 *
 * ## Usage Guide
 *
 * ### Fragments
 * Fragments hosted in a Dialog are handled by [setupDialogInsetsListener].
 *
 * ### Custom Dialogs
 * If you have a [com.zalvono.sylib.common.SynoDialogFragment] with dynamic size,
 * you MUST implement [ImeInsetsAware].
 *
 * @see InsetsHelper
 * @see com.zalvono.sylib.common.SynoDialogFragment
 */
object EdgeToEdgeHelper {
    /**
     * Setup the application-level condition for applying edge-to-edge insets.
     */
    @JvmStatic
    fun setupCondition() {
        // The condition ignores its argument: insets apply only on API 30 (R) and above, whatever
        // the context.
        InsetsHelper.setApplyInsetsCondition { _ ->
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        }
    }

    /**
     * Determine whether edge-to-edge insets should be applied based on the current configuration.
     *
     * @param context The context used to check configuration/resources
     * @return true if edge-to-edge should be applied
     */
    @JvmStatic
    fun shouldApply(context: Context): Boolean = InsetsHelper.shouldApplyInsets(context)

    /**
     * Enable edge-to-edge for an Activity.
     */
    @JvmStatic
    fun enable(activity: ComponentActivity) {
        InsetsHelper.enableEdgeToEdge(activity)
    }

    /**
     * Apply all window insets (status bars, navigation bars, cutouts) to the given view.
     * Recommended for root views of Activities or Fragments.
     */
    @JvmStatic
    fun applyAllInsets(view: View) {
        InsetsHelper.applyWindowInsets(
            view = view,
            direction = InsetsHelper.Direction.ALL
        )
    }

    /**
     * Apply all window insets including IME (keyboard) to the given view.
     */
    @JvmStatic
    fun applyAllInsetsWithIme(view: View) {
        // Adds the IME type to the default mask so the view is also padded for the on-screen
        // keyboard.
        InsetsHelper.applyWindowInsets(
            view = view,
            direction = InsetsHelper.Direction.ALL,
            typeMask = { it or WindowInsetsCompat.Type.ime() }
        )
    }

    /**
     * Apply all window insets for a Dialog, without IME.
     */
    @JvmStatic
    fun applyDialogInsets(view: View) {
        InsetsHelper.applyWindowInsets(
            view = view,
            direction = InsetsHelper.Direction.ALL
        )
    }

    /**
     * Apply insets to the root content view of an Activity.
     *
     * Handles content view resolution and application in a single step.
     * Safe to call even if the content view is not yet available (no-op in that case).
     */
    @JvmStatic
    fun applyToContentView(activity: Activity) {
        // Returns quietly if the content container is missing or empty; only its first child gets
        // the insets.
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (contentView.childCount == 0) return
        applyAllInsets(contentView.getChildAt(0))
    }

    /**
     * Marker interface for DialogFragments whose non-floating window should also
     * receive IME insets from [setupDialogInsetsListener].
     *
     * Implement this in your [com.zalvono.sylib.common.SynoDialogFragment] if it
     * has a dynamic size related to the Keyboard.
     */
    interface ImeInsetsAware

    /**
     * Listen for DialogFragments opening and automatically apply edge-to-edge insets.
     */
    @JvmStatic
    fun setupDialogInsetsListener(application: Application) {
        // Registered once per application; each FragmentActivity gets the callback as it is
        // created, so activities created before this call are not covered.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is FragmentActivity) {
                    // true makes the callback recursive, so dialogs shown from child fragment
                    // managers are covered too.
                    activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                        DialogInsetsCallback, true
                    )
                }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private object DialogInsetsCallback : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?
        ) {
            // Apply insets to the DialogFragment root view.
            // IME-aware dialogs with a non-floating window also get IME insets;
            // all other dialogs get the plain dialog insets.
            if (f !is DialogFragment) return
            // IME insets go only to ImeInsetsAware dialogs whose window is not floating; a missing
            // dialog or window falls back to plain dialog insets.
            if (f is ImeInsetsAware && f.dialog?.window?.let { !it.isFloating } == true) {
                applyAllInsetsWithIme(v)
            } else {
                applyDialogInsets(v)
            }
        }

        /**
         * Runs at start because the dialog window exists by then, unlike in onFragmentViewCreated.
         */
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            if (f !is DialogFragment) return

            // Clear DecorView's fitsSystemWindows so the dialog content receives the insets.
            val window = f.dialog?.window ?: return
            // Same condition as shouldApply; below it the decor keeps fitting system windows and
            // nothing is re-dispatched.
            if (!InsetsHelper.shouldApplyInsets(window.context)) return
            // With the decor no longer consuming insets they reach the content, so a fresh
            // dispatch is requested below.
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // Re-dispatch insets to the fragment view, or fall back to the dialog's content view.
            val view = f.view
            if (view != null) {
                ViewCompat.requestApplyInsets(view)
            } else {
                // A dialog fragment without its own view gets insets applied on the window content
                // container instead.
                val contentView = window.findViewById<View>(android.R.id.content)
                if (contentView != null) {
                    applyDialogInsets(contentView)
                }
            }
        }
    }
}
