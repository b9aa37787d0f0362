/*
 * Adds parsing of the encoded form to CipherData. Any text not in that form yields null, which is
 * how plain stored values are told apart from sealed ones.
 */
package com.zalvono.sylib.security.data;

import android.text.TextUtils;
import android.util.Base64;

/**
 * Cipher data made by {@link com.zalvono.sylib.security.KsHelper}.
 */
public class KsCipherData extends CipherData {

    public KsCipherData(String tag, byte[] iv, byte[] cipherText) {
        super(tag, iv, cipherText);
    }

    /**
     * Reads an encoded value; returns null when the text is not in the encoded form.
     */
    public static KsCipherData parse(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so "tag:a:b:" splits into four parts and is
        // rejected instead of passing as three.
        String[] parts = encoded.split(":", -1);
        if (parts.length != 3 || parts[0].isEmpty()) {
            return null;
        }
        try {
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
            // An empty IV or cipher text, as from "tag::x", cannot be sealed data.
            if (iv.length == 0 || cipherText.length == 0) {
                return null;
            }
            return new KsCipherData(parts[0], iv, cipherText);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
