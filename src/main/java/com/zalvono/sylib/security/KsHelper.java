/*
 * Seals and opens short UTF-8 strings with one AES key kept under a fixed alias in the Android
 * KeyStore. getKey loads that key, or creates it on first use, and caches it for both encrypt and
 * decrypt. encrypt packs the tag, IV and cipher text into a KsCipherData. decrypt parses that
 * encoded form back, checks the tag and reverses the cipher. One instance serves the whole
 * process.
 */
package com.zalvono.sylib.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.zalvono.sylib.security.data.KsCipherData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts short strings with an AES-256-GCM key held in the Android KeyStore. Where the KeyStore
 * cannot be used (for example on a host JVM), encrypt returns null and decrypt fails; callers then
 * keep their values as they are.
 */
public class KsHelper {
    private static final String TAG = "KsHelper";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "sylib_ks_aes";
    /**
     * Written as the first field of every encoded value and checked on read; text carrying any
     * other tag counts as not cipher data.
     */
    private static final String CIPHER_TAG = "ks1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM appends a tag of this length to the cipher text, and decrypt must name the same length
     * or every check fails.
     */
    private static final int GCM_TAG_BITS = 128;

    private static KsHelper sInstance;

    /**
     * mKey and mKeyUnavailable are only touched under getKey's lock.
     */
    private SecretKey mKey;
    /**
     * Once true, it stops every later attempt, so the KeyStore is not tried again while the
     * process lives and encrypt keeps returning null.
     */
    private boolean mKeyUnavailable = false;

    private KsHelper() {
    }

    public static synchronized KsHelper get(Context context) {
        if (sInstance == null) {
            sInstance = new KsHelper();
        }
        return sInstance;
    }

    /**
     * Returns null when the value is null or cannot be encrypted.
     */
    public KsCipherData encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            SecretKey key = getKey();
            if (key == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher makes a fresh one for each call; getIV below reads it
            // back so it can be stored beside the cipher text.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return new KsCipherData(CIPHER_TAG, cipher.getIV(), cipherText);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    /**
     * Decrypts an encoded value made by {@link #encrypt(String)}.
     */
    public String decrypt(String encoded) throws GeneralSecurityException {
        KsCipherData data = KsCipherData.parse(encoded);
        // Plain text, another tag and malformed Base64 all end here as the same exception.
        if (data == null || !CIPHER_TAG.equals(data.getTag())) {
            throw new GeneralSecurityException("not cipher data");
        }
        SecretKey key = getKey();
        if (key == null) {
            throw new GeneralSecurityException("no key");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The stored IV must match the one used to encrypt; doFinal checks the GCM tag and throws
        // AEADBadTagException, a GeneralSecurityException, when data or key differ.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, data.getIv()));
        return new String(cipher.doFinal(data.getCipherText()), StandardCharsets.UTF_8);
    }

    /**
     * True when the text has the encoded form of this helper's cipher data.
     */
    public boolean isCipherData(String encoded) {
        KsCipherData data = KsCipherData.parse(encoded);
        return data != null && CIPHER_TAG.equals(data.getTag());
    }

    private synchronized SecretKey getKey() {
        // Returns the cached key, or null once the KeyStore has failed.
        if (mKey != null || mKeyUnavailable) {
            return mKey;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The AndroidKeyStore has to be loaded, with no input stream, before its entries can
            // be read.
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                mKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            } else {
                // No secret-key entry under the alias: generating through the AndroidKeyStore
                // provider creates a 256-bit GCM key for encrypt and decrypt without padding. The
                // provider stores it under KEY_ALIAS, so later runs find it.
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                mKey = generator.generateKey();
            }
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.w(TAG, "Android KeyStore unavailable: " + e);
            mKeyUnavailable = true;
        }
        return mKey;
    }
}
