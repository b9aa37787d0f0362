/*
 * Gives the pass code screens fixed settings: the KeyStoreHelper for a context, and an answer that
 * biometric unlock is offered.
 */
package com.zalvono.sylibx.passcode.utils

import android.content.Context
import com.zalvono.sylib.security.KeyStoreHelper

/**
 * What the pass code screens take from the app: the key store that encrypts the stored pass code
 * and whether biometric unlock is offered at all.
 */
object ConfigProvider {
    @JvmStatic
    fun provideKeyStoreHelper(context: Context): KeyStoreHelper = KeyStoreHelper.get(context)

    /**
     * Biometric unlock is offered; PassCodeUtils.isSupportBiometric still asks the device.
     */
    @JvmStatic
    fun supportBiometric(): Boolean = true
}
