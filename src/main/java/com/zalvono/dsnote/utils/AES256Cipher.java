/*
 * Encrypts and decrypts text with a password into Base64 strings laid out like OpenSSL's salted
 * format: the 8-byte header, an 8-byte random salt, then AES-CBC ciphertext. Both directions
 * derive the key and IV the same way, by chaining MD5 over the previous digest, the password bytes
 * and the salt. A fixed marker is put before the plaintext so that decrypt can reject a wrong
 * password. One Cipher instance is re-initialised by every call, so calls on the same instance
 * must not overlap.
 */
package com.zalvono.dsnote.utils;

import android.util.Base64;
import android.util.Log;

import com.zalvono.dsnote.exceptions.AESException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {
    private static final String TAG = AES256Cipher.class.getSimpleName();
    /**
     * Eight ASCII bytes written at the start of every encrypted blob and checked first by decrypt.
     */
    private static final String MAGIC_OPENSSL = "Salted__"; //Make this class work like OpenSSL
    /**
     * Encrypted in front of the data; decrypt requires it at the start of the result, which
     * rejects a wrong password even when padding happens to check out.
     */
    private static final String MAGIC_NOTE_STATION = "NoTeStAtIoNMaGic";
    private static final int SALT_LENGTH = 8;

    /**
     * Created once in the constructor and given a fresh key and IV by each encrypt or decrypt
     * call.
     */
    private Cipher mCipher;

    public AES256Cipher() {
        try {
            mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            mCipher = null;
        }
    }

    public String encrypt(String data, String password) throws AESException {
        try {
            if(data == null) {
                // Null data is encrypted as an empty string, so the ciphertext then holds only the
                // marker.
                data = "";
            }

            byte[] salt = new byte[SALT_LENGTH];
            byte[] key;
            byte[] iv;

            SecureRandom sr = new SecureRandom();
            // A fresh random salt on each call means the same data and password give different
            // output every time.
            sr.nextBytes(salt);

            // d1 = md5(d0 + pass + salt);
            byte[] d1 = md5(
                    new byte[0],
                    password.getBytes(),
                    salt
            );

            // d2 = md5(d1 + pass + salt);
            byte[] d2 = md5(
                    d1,
                    password.getBytes(),
                    salt
            );

            // d3 = md5(d2 + pass + salt);
            byte[] d3 = md5(
                    d2,
                    password.getBytes(),
                    salt
            );

            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            outs.write(d1);
            outs.write(d2);
            // The key is d1 followed by d2, 16 + 16 = 32 bytes, which selects AES-256; d3 supplies
            // the 16-byte IV that CBC needs.
            key = outs.toByteArray();
            iv = d3;

            Key k = new SecretKeySpec(key, "AES");
            mCipher.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));

            // encrypt
            ByteArrayOutputStream encryptedOutput = new ByteArrayOutputStream();
            // Output layout is 8 magic bytes, 8 salt bytes, then ciphertext, so decrypt finds the
            // ciphertext at offset 16.
            encryptedOutput.write(MAGIC_OPENSSL.getBytes());
            encryptedOutput.write(salt);
            // For example "abc" becomes marker plus "abc", 16 + 3 = 19 bytes, which PKCS7 pads to
            // 32 bytes of ciphertext.
            byte[] encryptedData = mCipher.doFinal((MAGIC_NOTE_STATION + data).getBytes());

            encryptedOutput.write(encryptedData);
            byte[] encryptedOutputData = encryptedOutput.toByteArray();

            // NO_WRAP keeps the Base64 text on one line; decrypt decodes it with the same flag.
            return Base64.encodeToString(encryptedOutputData, Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure ends as AESException("encrypt"), and the original cause is not kept.
            throw new AESException("encrypt");
        }
    }

    public String decrypt(String encryptedText, String password) throws AESException {
        byte[] encrypted = Base64.decode(encryptedText, Base64.NO_WRAP);
        // The first 8 decoded bytes must match the header before any key is derived.
        String opensslMagic = new String(Arrays.copyOfRange(encrypted, 0, MAGIC_OPENSSL.length()));
        if (!opensslMagic.equals(MAGIC_OPENSSL)) {
            throw new AESException("decrypt");
        }

        byte[] salt;
        byte[] d1, d2, d3;
        byte[] key, iv;
        // The salt is bytes 8 to 15, and the ciphertext starts at index 16.
        salt = Arrays.copyOfRange(encrypted, MAGIC_OPENSSL.length(), MAGIC_OPENSSL.length() + SALT_LENGTH);
        int startIndex = MAGIC_OPENSSL.length() + salt.length;

        try {
            encrypted = Arrays.copyOfRange(encrypted, startIndex, encrypted.length);

            // d0 = empty
            // d1 = md5(d0 + pass + salt);
            d1 = md5(
                    new byte[0],
                    password.getBytes(),
                    salt
            );

            // d2 = md5(d1 + pass + salt);
            d2 = md5(
                    d1,
                    password.getBytes(),
                    salt
            );

            // d3 = md5(d2 + pass + salt);
            d3 = md5(
                    d2,
                    password.getBytes(),
                    salt
            );

            // This repeats encrypt's derivation, so the same password and the stored salt rebuild
            // the same key and IV.
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            outs.write(d1);
            outs.write(d2);
            key = outs.toByteArray();
            iv = d3;

            Key k = new SecretKeySpec(key, "AES");
            mCipher.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));

            // decrypt
            byte[] decryptedData = mCipher.doFinal(encrypted);
            String decrypted = new String(decryptedData);

            // A wrong password usually fails the padding check in doFinal. When it does not, the
            // missing marker catches it, and both cases end as AESException("decrypt").
            if (!decrypted.startsWith(MAGIC_NOTE_STATION)) {
                throw new AESException("decrypt");
            }
            // The marker is stripped so that the caller gets back exactly the text that was
            // encrypted.
            decrypted = decrypted.substring(MAGIC_NOTE_STATION.length());

            return decrypted;
        } catch (Exception e) {
            throw new AESException("decrypt");
        }
    }

    /**
     * Joins the inputs in order and hashes them as one block, giving 16 bytes. On error it logs
     * and returns null.
     */
    private byte[] md5(byte[]... inputs) {
        ByteArrayOutputStream outputSteams = new ByteArrayOutputStream();
        try {
            if (inputs != null) {
                for (byte[] input : inputs) {
                    outputSteams.write(input);
                }
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(outputSteams.toByteArray());

            return digest.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "md5:", e);
        }
        return null;
    }
}
