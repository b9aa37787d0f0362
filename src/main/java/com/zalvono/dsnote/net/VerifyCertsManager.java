/*
 * Wraps the platform's default X509 trust manager, built from the default trust store, behind a
 * lazily created process-wide instance so every caller checks certificates the same way. Client
 * checks, server checks and the issuer list are all passed through to it.
 */
package com.zalvono.dsnote.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class VerifyCertsManager implements X509TrustManager {

    private X509TrustManager mTrustmanager = null;
    private static VerifyCertsManager sInstance;

    private VerifyCertsManager() {
        if (mTrustmanager == null) {
            try {
                // Passing a null KeyStore to init makes the factory use the system's default trust
                // store; the first trust manager it returns becomes the delegate.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                mTrustmanager = (X509TrustManager) tmf.getTrustManagers()[0];
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                // left without a default trust manager
            }
        }
    }

    /**
     * Double-checked locking creates the instance once, on the first call.
     */
    public static VerifyCertsManager getInstance() {
        if (sInstance == null) {
            synchronized (VerifyCertsManager.class) {
                if (sInstance == null)
                    sInstance = new VerifyCertsManager();
            }
        }
        return sInstance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Without a delegate, every chain is rejected rather than accepted.
        if (mTrustmanager == null)
            throw new CertificateException("No trust manager available");
        mTrustmanager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (mTrustmanager == null)
            throw new CertificateException("No trust manager available");
        mTrustmanager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Without a delegate, an empty issuer list is reported.
        return mTrustmanager != null ? mTrustmanager.getAcceptedIssuers() : new X509Certificate[0];
    }
}
