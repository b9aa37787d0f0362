/*
 * A fun interface, so Java and Kotlin callers can pass a lambda that receives the Logger.Builder
 * and sets it up in place.
 */
package com.zalvono.sylibx.applog.core.interfaces

import com.elvishew.xlog.Logger

/**
 * Configures the builder of a logger forked from SyLog; the Java-friendly form of the Kotlin
 * builder block.
 */
fun interface LogConfigFunction {
    fun onConfigLogger(builder: Logger.Builder)
}
