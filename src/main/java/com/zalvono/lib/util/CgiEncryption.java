/*
 * Adapts a list of Apache name-value pairs to an encryption class that works on kotlin.Pair lists.
 * Each pair is copied across in order, encrypted by the wrapped instance, and the result is copied
 * back. The setters only forward the key, the field names and the time bias to that instance.
 */
package com.zalvono.lib.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The CGI parameter encryption for callers that hold their parameters as Apache
 * {@link NameValuePair}s; the scheme itself is {@link com.zalvono.sylibx.syhttp3.util.CgiEncryption}.
 */
public class CgiEncryption {
    private final com.zalvono.sylibx.syhttp3.util.CgiEncryption mEncryption =
            new com.zalvono.sylibx.syhttp3.util.CgiEncryption();

    public void setPublicKeyFromB64PKCS(String b64) {
        mEncryption.setPublicKeyFromB64PKCS(b64);
    }

    public void setCipherText(String name) {
        mEncryption.setCipherText(name);
    }

    public void setCipherToken(String name) {
        mEncryption.setCipherToken(name);
    }

    public void setTimeBias(int bias) {
        mEncryption.setTimeBias(bias);
    }

    /**
     * Returns a new mutable list holding the single encrypted pair.
     */
    public List<NameValuePair> encryptFromParamList(List<NameValuePair> params) throws IOException {
        // Order is kept in both conversions, so the wrapped class sees the parameters in the order
        // the caller listed them.
        List<kotlin.Pair<String, String>> pairs = new ArrayList<>();
        for (NameValuePair p : params) {
            pairs.add(new kotlin.Pair<>(p.getName(), p.getValue()));
        }
        List<NameValuePair> out = new ArrayList<>();
        for (kotlin.Pair<String, String> p : mEncryption.encryptFromParamList(pairs)) {
            out.add(new BasicNameValuePair(p.getFirst(), p.getSecond()));
        }
        return out;
    }
}
