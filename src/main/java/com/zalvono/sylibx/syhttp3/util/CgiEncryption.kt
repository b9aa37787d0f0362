/*
 * Turns a list of form parameters into one encrypted parameter. Callers set the server's public
 * key, the two field names and the clock bias, then call encryptFromParamList.
 * setPublicKeyFromB64PKCS tries X.509 parsing first and falls back to a small DER reader for
 * PKCS#1. Each encryption draws a fresh AES key and IV, wraps the key with RSA, and packs all
 * three parts as Base64 into a JSON value.
 */
package com.zalvono.sylibx.syhttp3.util

import android.util.Base64
import com.google.gson.JsonObject
import java.io.IOException
import java.math.BigInteger
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts request parameters for the server's CGI encryption (SYNO.API.Encryption getinfo).
 *
 * The pairs, followed by (cipher token, server-clock unix seconds), are form-url-encoded and
 * sealed with AES-256-GCM (random 32-byte key, 12-byte IV, 128-bit tag); the AES key is wrapped
 * with RSA-OAEP (SHA-256, MGF1 SHA-256) under the server's public key. The result is one pair
 * named by the cipher text name, whose value is the JSON {"rsa","iv","aes"} of base64 strings.
 */
class CgiEncryption {
    /**
     * Null until a key parses, and encryption refuses to run without one.
     */
    private var publicKey: PublicKey? = null
    private var cipherText: String? = null
    private var cipherToken: String? = null
    /**
     * Seconds added to client time to approximate the server clock. 0 treats the two clocks as
     * equal.
     */
    private var timeBias: Int = 0

    /**
     * Accepts the base64 DER of an X.509 SubjectPublicKeyInfo or of a PKCS#1 RSAPublicKey, with or
     * without PEM armour. A key that cannot be read leaves no key set, and encryption then fails.
     */
    fun setPublicKeyFromB64PKCS(b64: String?) {
        // Cleared first, so an empty or unreadable input never leaves an earlier key in place.
        publicKey = null
        if (b64.isNullOrEmpty()) return
        // Strips BEGIN/END armour lines of any label before decoding.
        val body = b64.replace(Regex("-----[A-Z ]+-----"), "").trim()
        val der = try {
            // Invalid Base64 makes decode throw IllegalArgumentException, and the key stays unset.
            Base64.decode(body, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return
        }
        val factory = KeyFactory.getInstance("RSA")
        publicKey = try {
            // Tries SubjectPublicKeyInfo first. Bytes that are not one raise
            // InvalidKeySpecException and fall through to the PKCS#1 reader.
            factory.generatePublic(X509EncodedKeySpec(der))
        } catch (e: InvalidKeySpecException) {
            try {
                // A structure pkcs1ToSpec cannot read gives null, which leaves no key.
                pkcs1ToSpec(der)?.let { factory.generatePublic(it) }
            } catch (e2: GeneralSecurityException) {
                null
            }
        }
    }

    /** Name of the form field that carries the encrypted blob. */
    fun setCipherText(name: String?) {
        cipherText = name
    }

    /** Name under which the server-clock timestamp travels inside the blob. */
    fun setCipherToken(name: String?) {
        cipherToken = name
    }

    /** Server clock minus client clock, in seconds. */
    fun setTimeBias(bias: Int) {
        timeBias = bias
    }

    /**
     * Encrypts the pairs with the current server-clock time (client time plus the time bias).
     * Throws IOException when no usable key or field name is set or the platform lacks a cipher.
     */
    fun encryptFromParamList(params: List<Pair<String, String>>): MutableList<Pair<String, String>> {
        // Milliseconds are truncated to whole seconds. For example, 12,345 ms gives 12 s, and with
        // a bias of 5 the timestamp is 17.
        val now = (System.currentTimeMillis() / 1000).toInt()
        return encryptFromParamList(params, now + timeBias)
    }

    /**
     * Encrypts the pairs with the given server-clock timestamp (unix seconds).
     */
    fun encryptFromParamList(params: List<Pair<String, String>>, timestamp: Int): MutableList<Pair<String, String>> {
        val key = publicKey ?: throw IOException("CgiEncryption: no public key")
        val fieldName = cipherText
        if (fieldName.isNullOrEmpty()) throw IOException("CgiEncryption: no cipher text name")

        // Copies the input, so appending the token leaves the caller's list untouched.
        val all = ArrayList(params)
        // The timestamp pair is appended last, and only when a token name is set. Otherwise the
        // blob carries no time.
        cipherToken?.takeIf { it.isNotEmpty() }?.let { all.add(Pair(it, timestamp.toString())) }
        // Names and values are URL-encoded in UTF-8, with spaces as +. For example, (a, "x y") and
        // (t, "17") give a=x+y&t=17.
        val plain = all.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }

        try {
            // A new random key and IV are drawn on every call.
            val aesKey = ByteArray(AES_KEY_SIZE).also { RANDOM.nextBytes(it) }
            val iv = ByteArray(GCM_IV_SIZE).also { RANDOM.nextBytes(it) }

            val rsa = Cipher.getInstance(RSA_TRANSFORMATION)
            // OAEP_SPEC is passed explicitly, because the transformation name alone leaves the
            // MGF1 digest to the provider.
            rsa.init(Cipher.ENCRYPT_MODE, key, OAEP_SPEC)
            // A 2048-bit RSA key gives 256 bytes of wrapped key.
            val wrapped = rsa.doFinal(aesKey)

            val aes = Cipher.getInstance(AES_TRANSFORMATION)
            aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
            // The output is the ciphertext followed by the 16-byte tag, so it is 16 bytes longer
            // than the UTF-8 plain text.
            val sealed = aes.doFinal(plain.toByteArray(Charsets.UTF_8))

            val json = JsonObject()
            // NO_WRAP keeps each Base64 string on one line inside the JSON.
            json.addProperty("rsa", Base64.encodeToString(wrapped, Base64.NO_WRAP))
            json.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            json.addProperty("aes", Base64.encodeToString(sealed, Base64.NO_WRAP))
            // All of the caller's pairs are replaced by this single field.
            return mutableListOf(Pair(fieldName, json.toString()))
        } catch (e: GeneralSecurityException) {
            // Missing algorithms and a key of the wrong kind both surface as IOException.
            throw IOException("CgiEncryption: encryption failed", e)
        }
    }

    companion object {
        private const val RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AES_KEY_SIZE = 32
        private const val GCM_IV_SIZE = 12
        private const val GCM_TAG_BITS = 128
        /**
         * Uses SHA-256 for both the label hash and MGF1, with an empty label.
         */
        private val OAEP_SPEC = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        private val RANDOM = SecureRandom()

        /**
         * Reads RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }.
         */
        private fun pkcs1ToSpec(der: ByteArray): RSAPublicKeySpec? {
            // Index into der shared by the local readers. Each call advances it past what it read.
            var pos = 0
            // Reads a tag and length; returns the content length with pos at the content.
            fun header(tag: Int): Int? {
                // Fails at the end of input or on a different tag byte.
                if (pos >= der.size || (der[pos].toInt() and 0xff) != tag) return null
                pos++
                if (pos >= der.size) return null
                // Short form: a length byte below 0x80 is the length itself, so 0x10 means 16.
                var len = der[pos++].toInt() and 0xff
                // Long form: the low 7 bits count the length bytes, so 0x82 0x01 0x01 means 257.
                // The indefinite form 0x80 and more than 4 length bytes are rejected.
                if (len and 0x80 != 0) {
                    val n = len and 0x7f
                    if (n == 0 || n > 4 || pos + n > der.size) return null
                    len = 0
                    repeat(n) { len = (len shl 8) or (der[pos++].toInt() and 0xff) }
                }
                // Four length bytes can overflow Int into a negative value. That, and a length
                // running past the end, both fail.
                return if (len < 0 || pos + len > der.size) null else len
            }

            fun integer(): BigInteger? {
                val len = header(0x02) ?: return null
                // Read as unsigned, so a leading 0x00 sign byte does not change the value and the
                // modulus never comes out negative.
                val value = BigInteger(1, der.copyOfRange(pos, pos + len))
                pos += len
                return value
            }

            // Consumes the outer SEQUENCE header, after which the two INTEGERs are read from its
            // content.
            header(0x30) ?: return null
            val modulus = integer() ?: return null
            val exponent = integer() ?: return null
            return RSAPublicKeySpec(modulus, exponent)
        }
    }
}
