/*
 * IOException for bad JSON whose message starts with the cause's simple class name, or
 * "Unexpected" when there is no cause.
 */
package com.zalvono.sylibx.syhttp3.exceptions

import java.io.IOException

class UnexpectedJsonException(
    val string: String,
    cause: Throwable?
) : IOException(
    "[${cause?.javaClass?.simpleName ?: "Unexpected"}] $string", cause
)
