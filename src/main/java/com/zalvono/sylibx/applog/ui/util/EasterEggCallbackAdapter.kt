/*
 * Implements the Kotlin function type directly and forwards each count to the wrapped callback; a
 * null callback makes every call do nothing.
 */
package com.zalvono.sylibx.applog.ui.util

import com.zalvono.sylibx.applog.ui.interfaces.IEasterEggCallback

/**
 * Lets an [IEasterEggCallback] (e.g. from Java) stand where EasterEggHandler takes a function.
 */
internal class EasterEggCallbackAdapter(private val mCallback: IEasterEggCallback?) : (Int) -> Unit {
    override fun invoke(remained: Int) {
        mCallback?.onClicked(remained)
    }
}
