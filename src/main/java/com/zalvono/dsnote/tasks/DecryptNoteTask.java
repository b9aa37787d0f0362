/*
 * Decrypts a note's cipher text with the given key using AES256Cipher and returns the plain text;
 * without cipher text, it first loads the note's stored content through NoteUtils.
 */
package com.zalvono.dsnote.tasks;

import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class DecryptNoteTask extends NetworkTask<Void, Void, String> {

    private String mCipherText;
    private String mKey;
    private String mNoteId;

    public DecryptNoteTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public DecryptNoteTask setCipherText(String cipherText) {
        mCipherText = cipherText;
        return this;
    }

    public DecryptNoteTask setKey(String key) {
        mKey = key;
        return this;
    }

    @Override
    protected String doNetworkAction() throws IOException {
        // A cipher text set through setCipherText takes precedence; the note id is only used when
        // it is null.
        if (mCipherText == null) {
            mCipherText = NoteUtils.getContent(mNoteId);
        }
        AES256Cipher cipher = new AES256Cipher();
        return cipher.decrypt(mCipherText, mKey);
    }
}
