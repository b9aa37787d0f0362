/*
 * Holds the display and identity data of one certificate: common name, issuer common name, expiry,
 * SHA-256 and SHA-1 fingerprints, and the address the user typed. Builder.parse fills the fields
 * from an X509Certificate, and build copies them through the private builder constructor into an
 * immutable item. toBundle and fromBundle carry an item across a Bundle. Two items are equal when
 * their SHA-256 fingerprints match and their addresses match ignoring case.
 */
package com.zalvono.sylibx.sycertificatemanager

import android.os.Bundle
import com.zalvono.sylibx.sycertificatemanager.util.CertificateDataUtil
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.http.conn.ssl.AbstractVerifier
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Locale

class CertificateItem private constructor(
    val commonName: String?,
    val expireAt: Date?,
    val authority: String?,
    val sha256: String?,
    val sha1: String?,
    val userInputAddress: String?
) {
    fun toBundle(): Bundle{
        val bundle = Bundle()
        // Null or empty fields are left out of the bundle, so fromBundle reads those strings back
        // as empty strings.
        if (!commonName.isNullOrEmpty()) {
            bundle.putString(ARGS_COMMON_NAME, commonName)
        }
        if (!authority.isNullOrEmpty()) {
            bundle.putString(ARGS_AUTHORITY, authority)
        }
        if (expireAt != null) {
            // Kept as milliseconds since the epoch; fromBundle rebuilds a Date only when this key
            // exists, so a missing expiry stays null.
            bundle.putLong(ARGS_EXPIRE_AT, expireAt.getTime())
        }
        if (!sha256.isNullOrEmpty()) {
            bundle.putString(ARGS_FINGERPRINT_SHA256, sha256)
        }
        if (!sha1.isNullOrEmpty()) {
            bundle.putString(ARGS_FINGERPRINT_SHA1, sha1)
        }
        if (!userInputAddress.isNullOrEmpty()) {
            bundle.putString(ARGS_USER_INPUT_ADDRESS, userInputAddress)
        }
        return bundle
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // The runtime classes must match, so null and other types are never equal.
        if (other?.javaClass != javaClass) {
            return false
        }

        val target = other as CertificateItem
        // A null address counts as empty and case is ignored under the default locale, so
        // example.com and EXAMPLE.COM with the same SHA-256 are equal; name, authority, expiry and
        // SHA-1 play no part.
        val thisInputAddress = userInputAddress?.lowercase(Locale.getDefault()) ?: ""
        val targetInputAddress = target.userInputAddress?.lowercase(Locale.getDefault()) ?: ""
        return thisInputAddress == targetInputAddress
                && sha256 == target.sha256
    }

    override fun hashCode(): Int {
        // Normalises the address the same way as equals, so equal items always hash alike.
        val lowercaseUserInputAddress: String = userInputAddress?.lowercase(Locale.getDefault()) ?: ""
        return HashCodeBuilder(17, 31)
            .append(lowercaseUserInputAddress)
            .append(sha256)
            .toHashCode()
    }

    class Builder {
        internal var commonName: String? = null
        internal var expireAt: Date? = null
        internal var authority: String? = null
        internal var sha256: String? = null
        internal var sha1: String? = null
        internal var userInputAddress: String? = null

        /**
         * The fingerprint, name and authority steps catch and print their own failures, leaving
         * that field null while the later steps still run. A null certificate leaves all
         * certificate fields untouched, and a null or empty address keeps any earlier value.
         */
        fun parse(x509Certificate: X509Certificate?, userInputAddress: String?): Builder {
            if (x509Certificate != null) {
                parseSHA256(x509Certificate)
                parseSHA1(x509Certificate)
                parseCN(x509Certificate)
                parseAuthority(x509Certificate)
                parseExpireAt(x509Certificate)
            }

            if (!userInputAddress.isNullOrEmpty()) {
                this.userInputAddress = userInputAddress
            }

            return this
        }

        fun build(): CertificateItem {
            return CertificateItem(this)
        }

        private fun parseSHA256(x509Certificate: X509Certificate) {
            try {
                sha256 = CertificateDataUtil.toSHA256String(x509Certificate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun parseSHA1(x509Certificate: X509Certificate) {
            try {
                sha1 = CertificateDataUtil.toSHA1String(x509Certificate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun parseCN(x509Certificate: X509Certificate) {
            try {
                // Takes the first non-empty common name; later CN entries are ignored.
                val commonNames: Array<String>? = AbstractVerifier.getCNs(x509Certificate)
                if (commonNames != null) {
                    for (name in commonNames) {
                        if (!name.isNullOrEmpty()) {
                            this.commonName = name
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun parseAuthority(x509Certificate: X509Certificate) {
            try {
                val issuerName: String = x509Certificate.issuerDN.getName()
                // Uses the first comma-separated issuer field that starts with CN=; for an issuer
                // name CN=Root CA,O=Example the authority is Root CA.
                for (dataField in issuerName.split(",")) {
                    if (dataField.startsWith("CN=")) {
                        this.authority = dataField.substring("CN=".length)
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun parseExpireAt(x509Certificate: X509Certificate) {
            this.expireAt = x509Certificate.notAfter
        }
    }

    /**
     * Copies the builder's fields at build time, so later builder changes do not affect an item
     * already built.
     */
    private constructor(builder: Builder) : this(builder.commonName, builder.expireAt, builder.authority, builder.sha256, builder.sha1, builder.userInputAddress)

    companion object {
        private const val ARGS_COMMON_NAME: String = "ARGS_COMMON_NAME"
        private const val ARGS_EXPIRE_AT: String = "ARGS_EXPIRE_AT"
        private const val ARGS_AUTHORITY: String = "ARGS_AUTHORITY"
        private const val ARGS_FINGERPRINT_SHA256: String = "ARGS_FINGERPRINT_SHA256"
        private const val ARGS_FINGERPRINT_SHA1: String = "ARGS_FINGERPRINT_SHA1"
        private const val ARGS_USER_INPUT_ADDRESS: String = "ARGS_USER_INPUT_ADDRESS"

        @JvmStatic
        fun fromBundle(bundle: Bundle): CertificateItem {
            return CertificateItem(
                bundle.getString(ARGS_COMMON_NAME, ""),
                if (bundle.containsKey(ARGS_EXPIRE_AT)) Date().apply { time = bundle.getLong(ARGS_EXPIRE_AT, 0L) } else null,
                bundle.getString(ARGS_AUTHORITY, ""),
                bundle.getString(ARGS_FINGERPRINT_SHA256, ""),
                bundle.getString(ARGS_FINGERPRINT_SHA1, ""),
                bundle.getString(ARGS_USER_INPUT_ADDRESS, "")
            )
        }
    }
}
