/*
 * Wraps the private "SyAppLogConfig" SharedPreferences and forwards every SharedPreferences method
 * to it. It adds typed reads and writes for Boolean, Long, Int, Float and String, chosen by Class.
 * PrefsDelegate maps a Kotlin property onto these calls, using the property name as the key, which
 * is how enabled is stored.
 */
package com.zalvono.sylibx.applog.core.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SyLogPrefs private constructor(private val mPrefs: SharedPreferences) : SharedPreferences by mPrefs {
    companion object {
        private const val PREFS_NAME = "SyAppLogConfig"
    }

    constructor(context: Context) : this(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))

    /**
     * Stored under the key "enabled". Reads false when the key is missing or holds a non-boolean
     * value.
     */
    internal var enabled: Boolean by PrefsDelegate(false, Boolean::class.java)

    /**
     * Reified T lets callers write prefs<Int>("k"). The is* checks accept both primitive and boxed
     * Class objects.
     */
    inline operator fun <reified T : Any> get(key: String): T? {
        return getValueFromPrefs(key, T::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValueFromPrefs(key: String, clazz: Class<T>): T? {
        try {
            return when {
                isBoolean(clazz) -> mPrefs.getBoolean(key, false)
                isLong(clazz) -> mPrefs.getLong(key, 0L)
                isInteger(clazz) -> mPrefs.getInt(key, 0)
                isFloat(clazz) -> mPrefs.getFloat(key, 0F)
                isString(clazz) -> mPrefs.getString(key, "") ?: return null
                else -> return null
            } as? T
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Enables prefs["k"] = value syntax.
     */
    operator fun <T : Any> set(key: String, value: T) {
        setValueToPrefs(key, value)
    }

    @Throws(IllegalArgumentException::class)
    fun <T : Any> setValueToPrefs(key: String, value: T) {
        mPrefs.edit {
            when {
                isBoolean(value::class.java) -> putBoolean(key, ((value as? Boolean) ?: false))
                isLong(value::class.java) -> putLong(key, (value as? Long) ?: 0L)
                isInteger(value::class.java) -> putInt(key, (value as? Int) ?: 0)
                isFloat(value::class.java) -> putFloat(key, (value as? Float) ?: 0F)
                isString(value::class.java) -> putString(key, value.toString())
                else -> throw IllegalArgumentException("Unsupported type")
            }
        }
    }

    /**
     * Property delegate whose reads fall back to defaultValue whenever getValueFromPrefs returns
     * null.
     */
    class PrefsDelegate<T : Any>(
        private val defaultValue: T,
        private val clazz: Class<T>
    ) : ReadWriteProperty<SyLogPrefs, T> {
        override fun getValue(thisRef: SyLogPrefs, property: KProperty<*>): T {
            return thisRef.getValueFromPrefs(property.name, clazz) ?: defaultValue
        }

        override fun setValue(thisRef: SyLogPrefs, property: KProperty<*>, value: T) {
            thisRef.setValueToPrefs(property.name, value)
        }
    }

    private fun <T> isBoolean(clazz: Class<T>): Boolean {
        return clazz == Boolean::class.java ||
                clazz == Boolean::class.javaObjectType
    }

    private fun <T> isInteger(clazz: Class<T>): Boolean {
        return clazz == Int::class.java ||
                clazz == Int::class.javaObjectType
    }

    private fun <T> isLong(clazz: Class<T>): Boolean {
        return clazz == Long::class.java ||
                clazz == Long::class.javaObjectType
    }

    private fun <T> isFloat(clazz: Class<T>): Boolean {
        return clazz == Float::class.java ||
                clazz == Float::class.javaObjectType
    }

    private fun <T> isString(clazz: Class<T>): Boolean {
        return clazz == String::class.java ||
                clazz == String::class.java
    }
}
