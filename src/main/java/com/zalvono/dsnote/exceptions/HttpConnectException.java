/*
 * Maps a caught exception to a string resource id for a user-facing error message. exceptionMap
 * pairs network and SSL-related exception classes with resource ids. getResId looks up the
 * exception's exact runtime class and, when it is not listed, logs the exception and falls back to
 * error_unknown.
 */
package com.zalvono.dsnote.exceptions;

import android.accounts.NetworkErrorException;
import android.util.Log;

import com.zalvono.dsnote.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpConnectException {
    private static final String TAG = HttpConnectException.class.getSimpleName();

    /**
     * Built as an anonymous HashMap subclass filled in its initializer, then wrapped read-only, so
     * callers cannot add or replace entries.
     */
    public static final Map<Class<?>, Integer> exceptionMap =
            Collections.unmodifiableMap(new HashMap<Class<?>, Integer>() {
                // Needed because the anonymous subclass inherits Serializable from HashMap.
                private static final long serialVersionUID = -4206573364401739115L;

                {
                    // network error
                    put(ConnectException.class, R.string.error_network_not_available);
                    put(ConnectTimeoutException.class, R.string.error_timeout);
                    put(SocketTimeoutException.class, R.string.error_timeout);
                    put(SocketException.class, R.string.error_network_not_available);
                    put(UnknownHostException.class, R.string.error_network_not_available);
                    put(NetworkErrorException.class, R.string.error_network_not_available);
                    put(NoApiException.class, R.string.error_package_not_found);
                    put(FileNotFoundException.class, R.string.error_package_not_found);
                    // Keyed by exact class, so this entry covers only a plain IOException, not
                    // subclasses that lack their own entry.
                    put(IOException.class, R.string.error_network_not_available);
                    // SSL error
                    put(CertificateException.class, R.string.error_ssl);
                    put(SignatureException.class, R.string.error_ssl);
                    put(NoSuchProviderException.class, R.string.error_ssl);
                    put(InvalidKeyException.class, R.string.error_ssl);
                    put(NoSuchAlgorithmException.class, R.string.error_ssl);
                    put(SSLHandshakeException.class, R.string.error_ssl);
                    put(SSLException.class, R.string.error_ssl);
                }
            });

    public static int getResId(Exception e) {
        Class<?> exceptionType = e.getClass();
        // The lookup uses the exact class without walking superclasses. An SSLHandshakeException
        // gets error_ssl directly, but an unlisted SSLException subclass, such as
        // SSLPeerUnverifiedException, falls through to error_unknown.
        if (exceptionMap.containsKey(exceptionType)) {
            return exceptionMap.get(exceptionType);
        }
        Log.e(TAG, "getErrInfo: ", e);
        return R.string.error_unknown;
    }
}
