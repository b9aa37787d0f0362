/*
 * Puts the shared KsHelper behind one process-wide instance that callers reach through get.
 * encrypt and encryptAndEncode hand values to KsHelper and pass its null on failure through. All
 * decryptAsString overloads end in the three-argument form, which asks KsHelper whether the text
 * is cipher data before decrypting it. initDefaultSingleton or get(Context) must run before get()
 * without arguments.
 */
package com.zalvono.sylib.security;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.sylib.security.data.CipherData;
import com.zalvono.sylib.security.migrate.data.KsRef;

import java.security.GeneralSecurityException;

/**
 * Encrypts stored secrets (passwords, codes, cookies) through {@link KsHelper}. Values kept in
 * plain text (written before encryption or while it was unavailable) are read back as they are and
 * reported as deprecated, so callers store them again.
 */
public class KeyStoreHelper {
    private static KeyStoreHelper sDefault;

    private final KsHelper mKsHelper;

    private KeyStoreHelper(Context context) {
        mKsHelper = KsHelper.get(context);
    }

    public static synchronized void initDefaultSingleton(Context context) {
        if (sDefault == null) {
            Context app = context.getApplicationContext();
            // Holding the application context keeps the singleton from pinning a short-lived
            // caller context; when none is returned, the given context is used.
            sDefault = new KeyStoreHelper(app != null ? app : context);
        }
    }

    /**
     * The singleton set up by {@link #initDefaultSingleton(Context)}.
     */
    public static synchronized KeyStoreHelper get() {
        if (sDefault == null) {
            throw new IllegalStateException("KeyStoreHelper is not initialized");
        }
        return sDefault;
    }

    public static synchronized KeyStoreHelper get(Context context) {
        // The nested call takes the same class monitor again, which Java allows because monitors
        // are reentrant.
        initDefaultSingleton(context);
        return sDefault;
    }

    /**
     * Returns null when the value cannot be encrypted.
     */
    public CipherData encrypt(String plain) {
        return mKsHelper.encrypt(plain);
    }

    /**
     * Returns the encoded cipher data, or null when the value cannot be encrypted.
     */
    public String encryptAndEncode(String plain) {
        CipherData data = encrypt(plain);
        return data != null ? data.getEncoded() : null;
    }

    /**
     * A value that is not cipher data is returned as it is, and outDeprecated is set to true.
     */
    public String decryptAsString(String cipher, KsRef<Boolean> outDeprecated) {
        // Passing the text itself as fallback is what returns plain values unchanged; a cipher
        // value that cannot be decrypted also comes back as stored.
        return decryptAsString(cipher, cipher, outDeprecated);
    }

    public String decryptAsString(String cipher, String fallback) {
        return decryptAsString(cipher, fallback, null);
    }

    /**
     * Returns the plain text, or fallback when the value cannot be decrypted. outDeprecated (if
     * given) is set to true when the value was not cipher data at all, else to false.
     */
    public String decryptAsString(String cipher, String fallback, KsRef<Boolean> outDeprecated) {
        // An empty or null value returns before outDeprecated is touched, so it stays as the
        // caller left it, usually null.
        if (TextUtils.isEmpty(cipher)) {
            return fallback;
        }
        boolean isCipher = mKsHelper.isCipherData(cipher);
        if (outDeprecated != null) {
            outDeprecated.set(!isCipher);
        }
        if (!isCipher) {
            return fallback;
        }
        try {
            // A changed value, or one sealed with another key, fails here; the result is fallback
            // while outDeprecated stays false.
            return mKsHelper.decrypt(cipher);
        } catch (GeneralSecurityException e) {
            return fallback;
        }
    }
}
