/*
 * Process-wide slot for one optional message plugin; each install replaces the previous one.
 */
package com.zalvono.sylibx.sycertificatemanager.plugins

object PluginManager {

    var customMessagePlugin: ICustomMessagePlugin? = null
        private set

    fun installCustomMessagePlugin(plugin: ICustomMessagePlugin) {
        customMessagePlugin = plugin
    }
}
