/*
 * Maps an AppType to the privacy and usage-data versions the user must have agreed to, chosen only
 * by its isChina flag.
 */
package com.zalvono.sylibx.gdprhelper.internal

import com.zalvono.sylibx.gdprhelper.AppType

/**
 * Versions of the privacy statement and of the usage-data agreement the user is asked to accept.
 * Raising one asks every user again. China and global apps have their own texts, so their own
 * versions. 0 is kept for "never agreed".
 */
internal object Version {
    const val NOT_AGREED = 0

    /**
     * Every version must stay above NOT_AGREED, or a stored agreement could not be told apart from
     * none.
     */
    private const val PRIVACY_VERSION_GLOBAL = 1
    private const val PRIVACY_VERSION_CHINA = 1
    private const val UDC_VERSION_GLOBAL = 1
    private const val UDC_VERSION_CHINA = 1

    @JvmStatic
    fun getPrivacyVersion(appType: AppType): Int =
        if (appType.isChina) PRIVACY_VERSION_CHINA else PRIVACY_VERSION_GLOBAL

    @JvmStatic
    fun getUdcVersion(appType: AppType): Int =
        if (appType.isChina) UDC_VERSION_CHINA else UDC_VERSION_GLOBAL
}
