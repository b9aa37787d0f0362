package com.zalvono.sylibx.applog.ui.util

import com.zalvono.sylibx.applog.ui.interfaces.IEasterEggCallback

/**
 * Lets an [IEasterEggCallback] stand where [EasterEggHandler] takes a function of the remaining
 * clicks; a null callback ignores them.
 */
internal class EasterEggCallbackAdapter(private val callback: IEasterEggCallback?) : (Int) -> Unit {
    override fun invoke(remained: Int) {
        callback?.onClicked(remained)
    }
}
