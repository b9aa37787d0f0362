/*
 * Thin factories around the androidx.biometric constructors; every call returns a new object.
 */
package com.zalvono.sylibx.passcode.utils

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * Creates the biometric prompt objects, so BiometricHelper does not build them itself.
 */
object ObjectProvider {
    @JvmStatic
    fun providePromptInfoBuilder(): BiometricPrompt.PromptInfo.Builder = BiometricPrompt.PromptInfo.Builder()

    /**
     * The prompt delivers the callback methods on the given executor.
     */
    @JvmStatic
    fun provideBiometricPrompt(
        activity: FragmentActivity,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ): BiometricPrompt = BiometricPrompt(activity, executor, callback)
}
