/*
 * Produces the encrypted form of a note's content with mKey. The content comes from NoteUtils when
 * none was set, and it is first decrypted with the old password when one is given, so a note can
 * be moved to a new key.
 */
package com.zalvono.dsnote.tasks;

import android.text.TextUtils;

import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class EncryptNoteTask extends NetworkTask<Void, Void, String> {

    private String mNoteId;
    private String mContent;
    private String mKey;
    private String mOldPassword;

    public EncryptNoteTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public EncryptNoteTask setContent(String content) {
        mContent = content;
        return this;
    }

    public EncryptNoteTask setKey(String key) {
        mKey = key;
        return this;
    }

    public EncryptNoteTask setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
        return this;
    }

    @Override
    protected String doNetworkAction() throws IOException {
        if (mContent == null) {
            mContent = NoteUtils.getContent(mNoteId);
        }
        AES256Cipher cipher = new AES256Cipher();
        // An empty or null old password means the content is treated as plaintext and encrypted
        // directly.
        if (!TextUtils.isEmpty(mOldPassword)) {
            mContent = cipher.decrypt(mContent, mOldPassword);
        }
        return cipher.encrypt(mContent, mKey);
    }
}
