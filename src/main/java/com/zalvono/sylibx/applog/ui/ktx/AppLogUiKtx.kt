/*
 * Small Kotlin helpers for the log screens. They pack an info-section argument into a Bundle,
 * grant read access on an outgoing intent, and add or replace fragments in a container with
 * back-stack handling. The two addFragment forms share one body, and the extension only passes its
 * receiver on.
 */
package com.zalvono.sylibx.applog.ui.ktx

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder

private const val KEY_ARGUMENTS = "arguments"

/**
 * A bundle holding this argument under "arguments", where the log screens read it.
 */
fun IInfoSectionHolder.Argument.toBundle(): Bundle = Bundle().apply {
    // Inside apply, this is the Bundle, so the labelled this@toBundle is needed to store the
    // Argument itself.
    putSerializable(KEY_ARGUMENTS, this@toBundle)
}

/**
 * Lets the app that receives this intent read the content URIs it carries.
 */
fun Intent.grantUriPermission() {
    // Only read access is granted; the receiving app gets no write access through these URIs.
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/**
 * Adds the fragment to the container. When the container already shows a fragment, the new one
 * goes on top of it and back returns to the one below. Nothing happens without an activity.
 */
fun addFragment(
    activity: FragmentActivity?,
    fragment: Fragment,
    containerId: Int,
    tag: String? = null,
    allowStateLoss: Boolean = false,
) {
    val fm = activity?.supportFragmentManager ?: return
    val transaction = fm.beginTransaction().add(containerId, fragment, tag)
    // The check runs before commit, so the new fragment is not counted. The first fragment in an
    // empty container is therefore kept off the back stack, and back does not lead to an empty
    // container.
    if (fm.findFragmentById(containerId) != null) {
        transaction.addToBackStack(tag)
    }
    // commit throws IllegalStateException once the activity has saved its state;
    // commitAllowingStateLoss avoids that, but the change can be lost if the activity is restored.
    if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
}

/**
 * Both functions compile to a static method with the same parameters in this file's class, so the
 * extension needs another JVM name; Java calls it as addFragmentTo.
 */
@JvmName("addFragmentTo")
fun FragmentActivity?.addFragment(
    fragment: Fragment,
    containerId: Int,
    tag: String? = null,
    allowStateLoss: Boolean = false,
) = addFragment(this, fragment, containerId, tag, allowStateLoss)

/**
 * Shows the fragment in place of the container's current one; back returns to that one. Nothing
 * happens without an activity.
 */
fun FragmentActivity?.replaceFragment(
    fragment: Fragment,
    containerId: Int,
    tag: String? = null,
    allowStateLoss: Boolean = false,
) {
    val fm = this?.supportFragmentManager ?: return
    // Unlike addFragment, this always adds a back stack entry, even for an empty container.
    val transaction = fm.beginTransaction()
        .replace(containerId, fragment, tag)
        .addToBackStack(tag)
    if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
}
