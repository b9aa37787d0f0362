/*
 * Keeps two kinds of certificate state. In the instance, trusted certificates live in a private
 * SharedPreferences file, one JSON string per entry, and every access is synchronized on the
 * instance. In the companion, the certificate each address presented last sits in an in-memory
 * map, and two volatile flags hold the result of the last check.
 * setCurrentCertificateItemIfNecessary resets both flags when an address shows a new certificate,
 * and the setters record the check result afterwards. Entries pass through CertificateItem's
 * Bundle: encode flattens its Long and String values into JSON, and decode turns the JSON back.
 */
package com.zalvono.sylibx.sycertificatemanager

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The certificates the user chose to trust (kept in private preferences), the certificate each
 * address presented last, and whether the last checked certificate was legal (valid for the
 * platform) and legal-or-trusted.
 */
class CertificateStorageManager private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_TRUSTED_CERTIFICATES, Context.MODE_PRIVATE)

    val allTrustedCertificateItems: List<CertificateItem>
        /**
         * Decodes every value in the file and skips values that are not strings or do not decode;
         * the order follows the preferences map.
         */
        @Synchronized get() = prefs.all.values.mapNotNull { (it as? String)?.let(::decode) }

    @Synchronized
    fun containCertificate(item: CertificateItem): Boolean = prefs.contains(key(item.sha256, item.userInputAddress))

    @Synchronized
    fun addTrustedCertificate(item: CertificateItem) {
        // apply changes memory at once and writes to disk later. An item with the same address and
        // fingerprint replaces the earlier one.
        prefs.edit().putString(key(item.sha256, item.userInputAddress), encode(item)).apply()
    }

    @Synchronized
    fun getTrustedCertificateItem(sha256: String?, userInputAddress: String?): CertificateItem? =
        prefs.getString(key(sha256, userInputAddress), null)?.let(::decode)

    @Synchronized
    fun deleteTrustedCertificate(item: CertificateItem) {
        // Removes by address and fingerprint only; the item's other fields play no part.
        prefs.edit().remove(key(item.sha256, item.userInputAddress)).apply()
    }

    companion object {
        private const val PREFS_TRUSTED_CERTIFICATES = "sycertificatemanager_trusted"

        @Volatile
        private var sInstance: CertificateStorageManager? = null
        /**
         * Lives in memory only and is lost with the process; keyed by the lower-cased address.
         */
        private val currentItems = ConcurrentHashMap<String, CertificateItem>()

        /**
         * Both flags start true and are shared by all addresses, so they describe only the
         * certificate checked last.
         */
        @Volatile
        private var legalCertificate = true

        @Volatile
        private var legalOrTrustedCertificate = true

        /**
         * Without a context the running application's context is used.
         */
        @JvmStatic
        fun getInstance(context: Context?): CertificateStorageManager {
            // Double-checked under the companion lock with a volatile field, so one instance is
            // built. A context passed on later calls is ignored.
            return sInstance ?: synchronized(this) {
                sInstance ?: CertificateStorageManager(context?.applicationContext ?: context ?: SynoContextProvider.get())
                    .also { sInstance = it }
            }
        }

        /**
         * Records the certificate an address presented. A different certificate than the one
         * recorded before clears both legal flags back to true until it is checked.
         */
        @JvmStatic
        fun setCurrentCertificateItemIfNecessary(userInputAddress: String?, item: CertificateItem) {
            val address = addressKey(userInputAddress)
            val previous = currentItems[address]
            // The same fingerprint keeps the older item and both flags, so recording it again does
            // not undo an earlier check.
            if (previous == null || previous.sha256 != item.sha256) {
                currentItems[address] = item
                legalCertificate = true
                legalOrTrustedCertificate = true
            }
        }

        @JvmStatic
        fun getCurrentUsedCertificateItem(userInputAddress: String?): CertificateItem? =
            currentItems[addressKey(userInputAddress)]

        @JvmStatic
        fun setIsLegalCertificate(isLegal: Boolean) {
            legalCertificate = isLegal
        }

        @JvmStatic
        fun isLegalCertificate(): Boolean = legalCertificate

        @JvmStatic
        fun setIsLegalOrTrustedCertificate(isLegalOrTrusted: Boolean) {
            legalOrTrustedCertificate = isLegalOrTrusted
        }

        @JvmStatic
        fun isLegalOrTrustedCertificate(): Boolean = legalOrTrustedCertificate

        /**
         * Locale.ENGLISH keeps lower-casing the same on every device locale. Every null address
         * shares the empty key.
         */
        private fun addressKey(address: String?): String = address?.lowercase(Locale.ENGLISH) ?: ""

        /**
         * For example, address "MyNas" and fingerprint "AB" give "mynas|AB"; only the address part
         * is lower-cased.
         */
        private fun key(sha256: String?, address: String?): String = addressKey(address) + "|" + (sha256 ?: "")

        private fun encode(item: CertificateItem): String {
            val bundle = item.toBundle()
            val json = JsonObject()
            for (name in bundle.keySet()) {
                // Only Long and String values are kept; values of any other type are dropped from
                // the stored entry.
                when (val value = bundle.get(name)) {
                    is Long -> json.addProperty(name, value)
                    is String -> json.addProperty(name, value)
                }
            }
            return json.toString()
        }

        private fun decode(text: String): CertificateItem? {
            return try {
                // asJsonObject throws IllegalStateException for text that is valid JSON but not an
                // object, which the catch below turns into null.
                val json = JsonParser.parseString(text).asJsonObject
                val bundle = Bundle()
                for ((name, value) in json.entrySet()) {
                    val primitive = value.asJsonPrimitive
                    // Every JSON number comes back as a Long and every other primitive as a
                    // String. A nested object or array throws in asJsonPrimitive and ends in null.
                    if (primitive.isNumber) bundle.putLong(name, primitive.asLong) else bundle.putString(name, primitive.asString)
                }
                CertificateItem.fromBundle(bundle)
            } catch (e: JsonParseException) {
                null
            } catch (e: IllegalStateException) {
                null
            }
        }
    }
}
