/*
 * IOException carrying relay error numbers and a list of underlying throwables, the first of which
 * is reported as its cause. The secondary constructor wraps one optional cause into that list.
 */
package com.zalvono.sylibx.syhttp3.relay

import java.io.IOException

/**
 * Relay protocol error
 */
class RelayException @JvmOverloads constructor(
    val errno: Int = 0,
    val suberrno: Int? = null,
    val causes: List<Throwable>? = null,
) : IOException() {
    override val cause: Throwable?
        get() {
            return causes?.firstOrNull()
        }

    constructor(
        errno: Int = 0,
        suberrno: Int? = null,
        cause: Throwable?,
    ) : this(errno, suberrno, cause?.let { listOf(it) })
}
