package com.zalvono.sylibx.applog.ui.ktx

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Adds the fragment to the container. When the container already shows a fragment, the new one
 * goes on the back stack so Back returns to the one below; the first fragment of a screen does
 * not. A null activity does nothing.
 */
internal fun addFragment(
    activity: FragmentActivity?,
    fragment: Fragment,
    containerId: Int,
    tag: String? = null,
    allowStateLoss: Boolean = true,
) {
    val manager = activity?.supportFragmentManager ?: return
    val transaction = manager.beginTransaction().add(containerId, fragment, tag)
    if (manager.findFragmentById(containerId) != null) {
        transaction.addToBackStack(tag)
    }
    if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
}

@JvmName("addFragmentToActivity")
internal fun FragmentActivity?.addFragment(
    fragment: Fragment,
    containerId: Int,
    tag: String? = null,
    allowStateLoss: Boolean = true,
) = addFragment(this, fragment, containerId, tag, allowStateLoss)

/**
 * Replaces what the container shows with the fragment, on the back stack so Back brings the
 * replaced one back. A null activity does nothing.
 */
internal fun FragmentActivity?.replaceFragment(
    fragment: Fragment,
    containerId: Int,
    tag: String? = null,
    allowStateLoss: Boolean = true,
) {
    val manager = this?.supportFragmentManager ?: return
    val transaction = manager.beginTransaction()
        .replace(containerId, fragment, tag)
        .addToBackStack(tag)
    if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
}
