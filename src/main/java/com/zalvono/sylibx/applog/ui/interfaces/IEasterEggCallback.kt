package com.zalvono.sylibx.applog.ui.interfaces

/**
 * Told after each click on the bound view or preference how many clicks are still needed: 0 when
 * the last needed click is made, -1 for clicks after that.
 */
interface IEasterEggCallback {
    fun onClicked(remained: Int)
}
