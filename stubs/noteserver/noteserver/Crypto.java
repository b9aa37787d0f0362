// Stand-in of the NAS note server, for tests and local runs only (not the real product).
// Crypto helpers: login-parameter decryption (RSA-OAEP-SHA256 + AES-256-GCM), TOTP, the
// client's note-content cipher format, digests and random ids.
package noteserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    public static final String CIPHER_KEY = "__cIpHeRtExT";
    public static final String CIPHER_TOKEN = "client_time";
    static final SecureRandom RND = new SecureRandom();
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    private static final String NOTE_MAGIC = "NoTeStAtIoNMaGic";

    private final KeyPair rsa;

    Crypto() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            rsa = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the X.509 SubjectPublicKeyInfo DER of the server's RSA key. */
    String publicKeyB64() {
        return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    }

    /** Decrypts the value of the cipher field into its name/value pairs (still including the timestamp pair). */
    List<String[]> decryptParams(String fieldValue) throws GeneralSecurityException {
        try {
            JsonObject o = JsonParser.parseString(fieldValue).getAsJsonObject();
            Base64.Decoder d = Base64.getMimeDecoder();
            byte[] wrapped = d.decode(o.get("rsa").getAsString());
            byte[] iv = d.decode(o.get("iv").getAsString());
            byte[] ct = d.decode(o.get("aes").getAsString());
            Cipher rc = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rc.init(Cipher.DECRYPT_MODE, rsa.getPrivate(), OAEP);
            byte[] key = rc.doFinal(wrapped);
            if (key.length != 32) throw new GeneralSecurityException("AES key must be 32 bytes");
            Cipher ac = Cipher.getInstance("AES/GCM/NoPadding");
            ac.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return parseForm(new String(ac.doFinal(ct), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("malformed cipher field: " + e);
        }
    }

    /**
     * Reference implementation of the agreed client side (useful to tests and manual runs):
     * returns the JSON text to send as the value of the form field {@link #CIPHER_KEY}.
     */
    public static String encryptParams(String publicKeyB64, long serverTime, List<String[]> pairs)
            throws GeneralSecurityException {
        StringBuilder sb = new StringBuilder();
        List<String[]> all = new ArrayList<>(pairs);
        all.add(new String[]{CIPHER_TOKEN, Long.toString(serverTime)});
        for (String[] p : all) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p[0], StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
        }
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKeyB64)));
        byte[] key = randomBytes(32), iv = randomBytes(12);
        Cipher rc = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rc.init(Cipher.ENCRYPT_MODE, pub, OAEP);
        Cipher ac = Cipher.getInstance("AES/GCM/NoPadding");
        ac.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        Base64.Encoder e = Base64.getEncoder();
        JsonObject o = new JsonObject();
        o.addProperty("rsa", e.encodeToString(rc.doFinal(key)));
        o.addProperty("iv", e.encodeToString(iv));
        o.addProperty("aes", e.encodeToString(ac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))));
        return o.toString();
    }

    /** Parses application/x-www-form-urlencoded text into pairs (lenient about bad % escapes). */
    static List<String[]> parseForm(String s) {
        List<String[]> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            out.add(new String[]{urlDecode(k), urlDecode(v)});
        }
        return out;
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- TOTP (RFC 6238)

    /** 6-digit TOTP code (HMAC-SHA1, 30 s step) of a base32 secret at the given unix time. */
    public static String totp(String base32Secret, long unixSeconds) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(unixSeconds / 30).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accepts the code of the current and of the previous 30 s step. */
    static boolean checkTotp(String secret, String code) {
        if (code == null) return false;
        long now = System.currentTimeMillis() / 1000;
        String c = code.trim();
        return c.equals(totp(secret, now)) || c.equals(totp(secret, now - 30));
    }

    static byte[] base32(String s) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char ch : s.toUpperCase().replaceAll("[\\s=-]", "").toCharArray()) {
            int v = a.indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("bad base32 character: " + ch);
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buf >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- note content cipher (client format)

    /** Decrypts client-encrypted note content; returns null when the password is wrong or the text malformed. */
    public static String noteDecrypt(String b64, String password) {
        try {
            byte[] all = Base64.getMimeDecoder().decode(b64);
            if (all.length < 16 || !"Salted__".equals(new String(all, 0, 8, StandardCharsets.ISO_8859_1))) return null;
            byte[] salt = Arrays.copyOfRange(all, 8, 16);
            Cipher c = noteCipher(Cipher.DECRYPT_MODE, password, salt);
            String plain = new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
            return plain.startsWith(NOTE_MAGIC) ? plain.substring(NOTE_MAGIC.length()) : null;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** Encrypts note content the way the client does (for server-side re-encryption and tests). */
    public static String noteEncrypt(String plain, String password) {
        try {
            byte[] salt = randomBytes(8);
            Cipher c = noteCipher(Cipher.ENCRYPT_MODE, password, salt);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("Salted__".getBytes(StandardCharsets.ISO_8859_1));
            out.write(salt);
            out.write(c.doFinal((NOTE_MAGIC + (plain == null ? "" : plain)).getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher noteCipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        byte[] d1 = md5(new byte[0], pw, salt), d2 = md5(d1, pw, salt), d3 = md5(d2, pw, salt);
        byte[] key = new byte[32];
        System.arraycopy(d1, 0, key, 0, 16);
        System.arraycopy(d2, 0, key, 16, 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(d3));
        return c;
    }

    // ---------------------------------------------------------------- misc

    static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
