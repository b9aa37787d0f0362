/*
 * Answers connectivity questions for the device: whether any network, Wi-Fi, VPN, ethernet,
 * Bluetooth or cellular link is up, whether the active link is metered, and the current Wi-Fi
 * SSID. Each public entry point forwards to a Delegate, and the delegate queries
 * ConnectivityManager or WifiManager afresh on every call, so nothing is cached between calls. The
 * delegate getter returns AboveM, which reads the transports listed in the active network's
 * capabilities, while BelowM checks the legacy per-type NetworkInfo instead. A missing system
 * service or no active network gives false or null rather than an exception.
 */
package com.zalvono.sylib.utilities.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.annotation.RequiresApi

object NetworkUtil {

    /**
     * Evaluated on each access and always resolves to AboveM, whose capability lookups rely on API
     * 23 calls.
     */
    private val delegate: Delegate
        get() = Delegate.AboveM

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        // Unlike the other checks, a null application context gives false here instead of falling
        // back to the given context.
        return context.applicationContext?.let { delegate.isWifiConnected(it) } ?: false
    }

    /**
     * Is network connected, including Wi-Fi, Cellular network, vpn and ethernet
     */
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        return delegate.isNetworkConnected(context.applicationContext ?: context)
    }

    @JvmStatic
    fun isVpnConnected(context: Context): Boolean {
        return delegate.isVpnConnected(context.applicationContext ?: context)
    }

    /**
     * Is current active connection metered
     */
    @JvmStatic
    fun isMeteredNetwork(context: Context): Boolean {
        return delegate.isMeteredNetwork(context.applicationContext ?: context)
    }

    @JvmStatic
    fun isEthernetNetwork(context: Context): Boolean {
        return delegate.isEthernetConnected(context.applicationContext ?: context)
    }

    @JvmStatic
    fun isBlueToothNetwork(context: Context): Boolean {
        return delegate.isBlueToothConnected(context.applicationContext ?: context)
    }

    @JvmStatic
    fun isCellularNetworkConnected(context: Context): Boolean {
        return delegate.isCellularNetworkConnected(context.applicationContext ?: context)
    }

    /**
     * Transport of the active network as a short name ("vpn", "wifi", "ethernet", "cellular"), or
     * "none" when nothing is connected.
     */
    @JvmStatic
    fun getNetworkTypeString(context: Context): String {
        // Order decides ties: a VPN running over Wi-Fi has both transports on the active network,
        // so it reports "vpn". Each check is a separate system query, so the link can change
        // between them. A Bluetooth-only connection is not tested and yields "none".
        return when {
            isVpnConnected(context) -> "vpn"
            isWifiConnected(context) -> "wifi"
            isEthernetNetwork(context) -> "ethernet"
            isCellularNetworkConnected(context) -> "cellular"
            else -> "none"
        }
    }

    @JvmStatic
    fun getWifiSSid(appContext: Context): String? {
        // Unlike the other entry points, the context is passed through unchanged, because
        // wifiManager switches to the application context itself.
        return delegate.getWifiSSid(appContext)
    }

    /**
     * Each implementation answers the same questions from a different platform API, and a service
     * that cannot be obtained always maps to false or null.
     */
    private sealed class Delegate {

        abstract fun isNetworkConnected(appContext: Context): Boolean

        abstract fun isWifiConnected(appContext: Context): Boolean

        abstract fun isVpnConnected(appContext: Context): Boolean

        /**
         * Shared by BelowM and AboveM
         */
        fun isMeteredNetwork(appContext: Context): Boolean {
            // Reports the metered status of the active network, and false when no
            // ConnectivityManager is available.
            val manager = connectivityManager(appContext)
            if (manager != null) {
                return manager.isActiveNetworkMetered
            }
            return false
        }

        abstract fun isEthernetConnected(appContext: Context): Boolean

        abstract fun isBlueToothConnected(appContext: Context): Boolean

        abstract fun isCellularNetworkConnected(appContext: Context): Boolean

        /**
         * Shared by BelowM and AboveM
         */
        fun getWifiSSid(appContext: Context): String? {
            val manager = wifiManager(appContext)
            if (manager != null) {
                // connectionInfo may be null, and then so is the result, just as when no
                // WifiManager exists.
                val wifiInfo: WifiInfo? = manager.connectionInfo
                return wifiInfo?.ssid
            }
            return null
        }

        protected fun connectivityManager(context: Context): ConnectivityManager? {
            // The as? cast yields null instead of throwing if the service is missing or is of
            // another type.
            return context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }

        protected fun wifiManager(context: Context): WifiManager? {
            // Looks the service up on the application context, whatever context is passed in.
            return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        }

        object BelowM : Delegate() {
            override fun isNetworkConnected(appContext: Context): Boolean {
                val connectivityManager = connectivityManager(appContext)
                if (connectivityManager != null) {
                    // Looks only at the active network, so a connected but inactive link does not
                    // count.
                    val info = connectivityManager.activeNetworkInfo
                    return info != null && info.isConnected
                }
                return false
            }

            override fun isWifiConnected(appContext: Context): Boolean {
                return isNetTypeConnected(appContext, ConnectivityManager.TYPE_WIFI)
            }

            override fun isVpnConnected(appContext: Context): Boolean {
                return isNetTypeConnected(appContext, ConnectivityManager.TYPE_VPN)
            }

            override fun isEthernetConnected(appContext: Context): Boolean {
                return isNetTypeConnected(appContext, ConnectivityManager.TYPE_ETHERNET)
            }

            override fun isBlueToothConnected(appContext: Context): Boolean {
                return isNetTypeConnected(appContext, ConnectivityManager.TYPE_BLUETOOTH)
            }

            override fun isCellularNetworkConnected(appContext: Context): Boolean {
                return isNetTypeConnected(appContext, ConnectivityManager.TYPE_MOBILE)
            }

            private fun isNetTypeConnected(appContext: Context, netType: Int): Boolean {
                val connManager = connectivityManager(appContext)
                if (connManager != null) {
                    // getNetworkInfo(netType) reports that type whether or not it is the active
                    // network, so several of these checks can be true at once, unlike the AboveM
                    // versions.
                    val networkInfo = connManager.getNetworkInfo(netType)
                    return networkInfo?.isConnected ?: false
                }
                return false
            }
        }

        object AboveM : Delegate() {
            override fun isNetworkConnected(appContext: Context): Boolean {
                val capability = getActiveNetworkCapabilities(appContext)
                // Bluetooth is not among these transports, so an active network that uses only
                // Bluetooth is reported as not connected here, even though isBlueToothConnected
                // returns true for it.
                return capability != null &&
                        (capability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                capability.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            }

            override fun isWifiConnected(appContext: Context): Boolean {
                val capability = getActiveNetworkCapabilities(appContext)
                return capability?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
            }

            override fun isVpnConnected(appContext: Context): Boolean {
                val capability = getActiveNetworkCapabilities(appContext)
                return capability?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
            }

            override fun isEthernetConnected(appContext: Context): Boolean {
                val capability = getActiveNetworkCapabilities(appContext)
                return capability?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false
            }

            override fun isBlueToothConnected(appContext: Context): Boolean {
                val capability = getActiveNetworkCapabilities(appContext)
                return capability?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ?: false
            }

            override fun isCellularNetworkConnected(appContext: Context): Boolean {
                val capability = getActiveNetworkCapabilities(appContext)
                return capability?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
            }

            @Suppress("DEPRECATION")
            private fun getWifiStateBelowP(context: Context): Boolean {
                val wifiManager =
                    context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    ?: return false
                val wifiInfo: WifiInfo = wifiManager.connectionInfo
                return wifiInfo.supplicantState == SupplicantState.COMPLETED
            }

            @RequiresApi(Build.VERSION_CODES.M)
            private fun getActiveNetworkCapabilities(context: Context): NetworkCapabilities? {
                // Null when there is no manager, no active network, or no capabilities are
                // returned for that network. Every AboveM check turns that null into false.
                val connManager = connectivityManager(context.applicationContext ?: context)
                if (connManager != null) {
                    val activeNetwork = connManager.activeNetwork
                    if (activeNetwork != null) {
                        return connManager.getNetworkCapabilities(activeNetwork)
                    }
                }
                return null
            }
        }
    }
}
