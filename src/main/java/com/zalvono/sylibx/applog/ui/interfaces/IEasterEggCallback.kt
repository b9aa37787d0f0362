/*
 * A fun interface, so Java code can pass a lambda; the count is the only value it receives.
 */
package com.zalvono.sylibx.applog.ui.interfaces

/**
 * Told after each counted click how many clicks are still needed; 0 means the count is reached,
 * -1 that clicks no longer count.
 */
fun interface IEasterEggCallback {
    fun onClicked(remained: Int)
}
