/*
 * Computes SHA-256 and SHA-1 digests over a certificate's encoded form and renders them as
 * uppercase hex, two digits per byte, separated by single spaces, e.g. bytes 0x0A, 0xFF give "0A
 * FF".
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class CertificateDataUtil {

    public static String toSHA256String(X509Certificate certificate) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA256");
        md.update(certificate.getEncoded());
        return byteArrayToHexString(md.digest());
    }

    public static String toSHA1String(X509Certificate certificate) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(certificate.getEncoded());
        return byteArrayToHexString(md.digest());
    }

    private static String byteArrayToHexString(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns a signed byte into 0..255, e.g. byte -1 becomes 255, which prints as
            // "FF" rather than a negative value.
            final int value = b & 0xff;
            // A space is added before every byte except the first, so the result has no leading or
            // trailing space.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            // Values below 16 would print as a single hex digit, so a '0' is prefixed, e.g. 0x0A
            // prints as "0A".
            if (value < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(value).toUpperCase(Locale.ENGLISH));
        }
        return sb.toString();
    }
}
