/*
 * Holds the three parts of one sealed value and writes them out as a single string for storage;
 * KsCipherData.parse reads that string back.
 */
package com.zalvono.sylib.security.data;

import android.util.Base64;

/**
 * One encrypted value: a key tag naming the key it was sealed with, the IV and the cipher text.
 * Its encoded form is "tag:base64(iv):base64(cipher text)".
 */
public class CipherData {
    private final String mTag;
    private final byte[] mIv;
    private final byte[] mCipherText;

    public CipherData(String tag, byte[] iv, byte[] cipherText) {
        mTag = tag;
        // The arrays are kept and handed out as given, not copied, so the caller and this object
        // share them.
        mIv = iv;
        mCipherText = cipherText;
    }

    public String getTag() {
        return mTag;
    }

    public byte[] getIv() {
        return mIv;
    }

    public byte[] getCipherText() {
        return mCipherText;
    }

    public String getEncoded() {
        // NO_WRAP keeps each Base64 part on one line, and Base64 has no ':', so a tag without ':'
        // splits back into exactly three parts.
        return mTag + ":" + Base64.encodeToString(mIv, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(mCipherText, Base64.NO_WRAP);
    }
}
