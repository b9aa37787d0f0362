/*
 * Keeps the passcode lock settings in the app's default SharedPreferences and exposes them as
 * typed properties. Each property reads or writes through mPref, which fetches the preferences
 * anew on every access. Writes go through putValue, which stores Booleans natively and everything
 * else as its toString text. The expiration enum is therefore saved by its name, read back through
 * fromValue, and turned into milliseconds by getPassCodeExpirationDuration.
 */
package com.zalvono.sylibx.passcode.utils

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zalvono.sylib.security.KeyStoreHelper
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import kotlin.jvm.JvmStatic

object PassCodeSettings {
    const val REQUEST_SET_PASSCODE = 1010
    const val REQUEST_CHECK_PASSCODE = 1006

    const val RESULT_PASSCODE_SET = 2001
    const val RESULT_PASSCODE_UPDATE = 2002

    private const val MINUTE_SCALE = 60000L

    const val PASSCODE_MAX_LENGTH = 4
    private const val MIN_5 = 5
    private const val MIN_10 = 10
    private const val MIN_30 = 30

    const val KEY_PASSCODE_ENABLE = "passcode_enable"
    const val KEY_PASSCODE = "passcode"
    const val KEY_PASSCODE_EXPIRATION = "passcode_expiration"
    const val KEY_FINGERPRINT_ENABLE = "passcode_fingerprint_enable"
    const val KEY_PASSCODE_CHANGE = "passcode_change"

    enum class PassCodeExpiration(val minute: Int) {
        ALWAYS(0),
        MINUTE_1(1),
        MINUTE_2(2),
        MINUTE_5(5),
        MINUTE_10(10),
        MINUTE_30(30);

        companion object {
            /**
             * Resolves a stored name in order: an exact enum name, then the older spellings in
             * expirationMigration. Anything else, including null, yields ALWAYS.
             */
            fun fromValue(value: String?): PassCodeExpiration {
                return when {
                    values().map { it.name }.contains(value) -> values().first { it.name == value }
                    expirationMigration.containsKey(value) -> expirationMigration.getOrDefault(value, ALWAYS)
                    else -> ALWAYS
                }
            }

            private val expirationMigration = mapOf(
                "ALWAYS" to ALWAYS,
                "MINNUTE_1" to MINUTE_1,
                "MINNUTE_2" to MINUTE_2,
                "MINNUTE_5" to MINUTE_5,
                "MINNUTE_10" to MINUTE_10,
                "MINNUTE_30" to MINUTE_30,
            )
        }
    }

    /**
     * Minutes times 60000: MINUTE_5 gives 300000 ms, and ALWAYS gives 0.
     */
    @JvmStatic
    fun getPassCodeExpirationDuration(): Long {
        return passCodeExpiration.minute * MINUTE_SCALE
    }

    private val mPref get() = PreferenceManager.getDefaultSharedPreferences(SynoContextProvider.get())

    fun getPackageName(): String {
        return SynoContextProvider.get().packageName
    }

    /**
     * Each call commits its own edit asynchronously with apply, so several calls do not form one
     * atomic change.
     */
    private fun <T> putValue(pref: SharedPreferences, key: String, value: T) {
        pref.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    private fun removeValue(pref: SharedPreferences, key: String) {
        pref.edit().remove(key).apply()
    }



    @JvmStatic
    var passCodeEnable: Boolean
        get() = mPref.getBoolean(KEY_PASSCODE_ENABLE, false)
        set(value) {
            // Turning the lock off also drops the stored passcode, before the flag is written.
            if (!value) {
                //clear passcode
                removeValue(mPref, KEY_PASSCODE)
            }
            putValue(mPref, KEY_PASSCODE_ENABLE, value)
        }

    @JvmStatic
    var passCode: String
        get() {
            // Returns an empty string when no passcode has been stored.
            return mPref.getString(KEY_PASSCODE, "") ?: ""
        }
        set(value) {
            putValue(mPref, KEY_PASSCODE, value)
        }

    @JvmStatic
    var passCodeExpiration: PassCodeExpiration
        get() = PassCodeExpiration.fromValue(mPref.getString(KEY_PASSCODE_EXPIRATION, null))
        set(value) {
            putValue(mPref, KEY_PASSCODE_EXPIRATION, value)
        }

    @JvmStatic
    var fingerprintEnable: Boolean
        get() = mPref.getBoolean(KEY_FINGERPRINT_ENABLE, false)
        set(value) {
            putValue(mPref, KEY_FINGERPRINT_ENABLE, value)
        }

    /**
     * Removes the four keys written by the properties above, so every getter then falls back to
     * its default.
     */
    @JvmStatic
    fun clearPassCodeSetting() {
        removeValue(mPref, KEY_PASSCODE_ENABLE)
        removeValue(mPref, KEY_PASSCODE)
        removeValue(mPref, KEY_PASSCODE_EXPIRATION)
        removeValue(mPref, KEY_FINGERPRINT_ENABLE)
    }

    @JvmStatic
    fun makeSurePassCodeEncrypted() {
        val passcode = mPref.getString(KEY_PASSCODE, "") ?: ""
        // A stored value of exactly PASSCODE_MAX_LENGTH characters is treated as unencrypted and
        // replaced by the encoded result. Other lengths leave the stored value untouched, and so
        // does a null result from encryptAndEncode.
        if (passcode.length == PASSCODE_MAX_LENGTH) {
            KeyStoreHelper.get(SynoContextProvider.get()).encryptAndEncode(passcode)?.let {
                putValue(mPref, KEY_PASSCODE, it)
            }
        }
    }
}
