/*
 * Describes which variant an app is: a China or global region flag, a TV flag, and the string
 * resource of the UDC provider. The region is fixed when one of the companion factories builds the
 * instance. It picks which preference keys store the agreed privacy and UDC versions. forTV can be
 * chained after china or global.
 */
package com.zalvono.sylibx.gdprhelper

import androidx.annotation.StringRes

class AppType private constructor(@StringRes internal val udcProviderResId: Int) {
    var isChina: Boolean = false
        private set

    var isTV: Boolean = false
        private set

    /** Set the target app to be TV app.  */
    fun forTV(isForTV: Boolean = true): AppType {
        // This changes this same instance instead of making a copy, so every holder of it sees the
        // new TV flag.
        isTV = isForTV
        return this
    }

    internal val privacyVersionPrefsKey: String
        get () {
            // China and global apps use separate keys, so an agreement stored under one region is
            // not read under the other.
            return if (isChina)
                PREF_KEY_AGREE_PRIVACY_CN_VERSION
            else
                PREF_KEY_AGREE_PRIVACY_VERSION
        }

    internal val udcVersionPrefsKey: String
        get () {
            return if (isChina)
                PREF_KEY_AGREE_UDC_CN_VERSION
            else
                PREF_KEY_AGREE_UDC_VERSION
        }

    val isGlobal: Boolean
        /** FOR global version app.  */
        get () = !isChina

    companion object {
        const val PREF_KEY_AGREE_PRIVACY_VERSION = "agree_privacy_version"
        const val PREF_KEY_AGREE_PRIVACY_CN_VERSION = "agree_privacy_cn_version"
        const val PREF_KEY_AGREE_UDC_VERSION = "agree_udc_version"
        const val PREF_KEY_AGREE_UDC_CN_VERSION = "agree_udc_cn_version"

        /** FOR china version app.  */
        @JvmStatic
        fun china(@StringRes providerName: Int): AppType {
            return forChina(true, providerName)
        }

        /** FOR global version app.  */
        @JvmStatic
        fun global(@StringRes providerName: Int): AppType {
            return forChina(false, providerName)
        }

        @JvmStatic
        fun forChina(isForChina: Boolean, @StringRes providerName: Int): AppType {
            val ret = AppType(providerName)
            // The setter is private, so the region is set only here and cannot change afterwards.
            ret.isChina = isForChina
            return ret
        }
    }
}
