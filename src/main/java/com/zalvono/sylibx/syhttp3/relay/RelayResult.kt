/*
 * Carries the origin URL and connectivity kind of one successful ping. It implements
 * RelayComparable through the connectivity and useSmartDns properties.
 */
package com.zalvono.sylibx.syhttp3.relay

import java.net.URL

/**
 * One address that answered a ping, with the connectivity kind it was reached by.
 */
class RelayResult @JvmOverloads constructor(
    rawUrl: URL,
    connectStatus: Int,
    override val useSmartDns: Boolean = false,
) : RelayComparable {
    val realUrl: URL = rawUrl
    override val connectivity: Int = connectStatus
}
