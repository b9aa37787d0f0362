/*
 * Wraps an androidx BiometricPrompt for one activity and relays its outcome to the caller's
 * AuthCallback. The prompt is built once in init on the main executor. Callers then pair
 * tryToStartAuthenticate with stopAuthenticate.
 */
package com.zalvono.sylibx.passcode.utils

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.passcode.R
import java.util.concurrent.Executor

class BiometricHelper(activity: FragmentActivity, private val mCallback: AuthCallback) {
    private val executor: Executor
    private val promptInfo: BiometricPrompt.PromptInfo
    private val biometricPrompt: BiometricPrompt

    /**
     * Declared above the init block so it is already set when init passes it to the prompt,
     * because initializers and init run in declaration order.
     */
    val authCallback: BiometricPrompt.AuthenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            mCallback.onSuccess()
        }

        // A rejected but non-final attempt: the prompt stays open, so onFailed can fire several
        // times before success or an error.
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            mCallback.onFailed()
        }

        // Terminal: also reached when the user taps the use-password negative button or when
        // stopAuthenticate cancels the prompt.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            mCallback.onError(errorCode, errString)
        }
    }

    interface AuthCallback {
        fun onSuccess(){}
        fun onFailed(){}
        fun onError(errCode: Int, errString: CharSequence){}
    }

    /**
     * When biometrics are unsupported, nothing is shown and no callback ever fires.
     */
    fun tryToStartAuthenticate() {
        if (PassCodeUtils.isSupportBiometric()) {
            biometricPrompt.authenticate(promptInfo)
        }
    }

    fun stopAuthenticate() {
        biometricPrompt.cancelAuthentication()
    }

    init {
        executor = ContextCompat.getMainExecutor(activity)
        promptInfo = ObjectProvider.providePromptInfoBuilder()
            .setTitle(activity.getString(R.string.passcode_biometric_unlock))
            .setNegativeButtonText(activity.getString(R.string.passcode_use_password))
            .setConfirmationRequired(false)
            .build()


        biometricPrompt = ObjectProvider.provideBiometricPrompt(activity, executor, authCallback)

    }
}
