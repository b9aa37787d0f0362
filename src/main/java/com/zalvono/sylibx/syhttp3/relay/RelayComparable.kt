/*
 * A relay wins only with nonzero connectivity that is lower, or equal while it uses smart DNS and
 * the other does not.
 */
package com.zalvono.sylibx.syhttp3.relay

interface RelayComparable {
    val connectivity: Int
    val useSmartDns: Boolean

    fun isBetterThan(other: RelayComparable): Boolean {
        return connectivity != 0 && (connectivity < other.connectivity ||
                connectivity == other.connectivity && !other.useSmartDns && useSmartDns)
    }
}
