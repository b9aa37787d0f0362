/*
 * Runs a round trip between the client's CgiEncryption and Crypto from the noteserver package. The
 * server's public key and cipher names go to the encrypter, two parameters are encrypted with a
 * fixed timestamp, and the server decrypts the single value that comes back. Crypto is reached
 * only by reflection.
 */
package com.zalvono.dsnote.net;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import noteserver.Crypto;

/**
 * The client's CgiEncryption output must be what the note-server stand-in decrypts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CgiEncryptionTest {

    @Test
    public void serverDecryptsClientParams() throws Exception {
        // The constructor, publicKeyB64 and decryptParams are opened with setAccessible, so the
        // test works whatever their declared access.
        Constructor<Crypto> ctor = Crypto.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        Crypto server = ctor.newInstance();
        Method publicKey = Crypto.class.getDeclaredMethod("publicKeyB64");
        publicKey.setAccessible(true);
        Method decrypt = Crypto.class.getDeclaredMethod("decryptParams", String.class);
        decrypt.setAccessible(true);

        CgiEncryption enc = new CgiEncryption();
        enc.setPublicKeyFromB64PKCS((String) publicKey.invoke(server));
        enc.setCipherText(Crypto.CIPHER_KEY);
        enc.setCipherToken(Crypto.CIPHER_TOKEN);

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("account", "alice"));
        // The '&', '=', spaces, the non-ASCII letter and '+' would all change meaning in an
        // unescaped query string, so the round trip shows they come back unchanged.
        params.add(new Pair<>("passwd", "p&ss=w örd +1"));
        // The timestamp comes back as the value of a CIPHER_TOKEN entry after the caller's two
        // pairs, so three pairs are expected.
        List<Pair<String, String>> out = enc.encryptFromParamList(params, 1700000000);

        assertEquals(1, out.size());
        assertEquals(Crypto.CIPHER_KEY, out.get(0).getFirst());

        @SuppressWarnings("unchecked")
        List<String[]> plain = (List<String[]>) decrypt.invoke(server, out.get(0).getSecond());
        assertEquals(3, plain.size());
        assertEquals("account", plain.get(0)[0]);
        assertEquals("alice", plain.get(0)[1]);
        assertEquals("passwd", plain.get(1)[0]);
        assertEquals("p&ss=w örd +1", plain.get(1)[1]);
        assertEquals(Crypto.CIPHER_TOKEN, plain.get(2)[0]);
        assertEquals("1700000000", plain.get(2)[1]);
    }
}
