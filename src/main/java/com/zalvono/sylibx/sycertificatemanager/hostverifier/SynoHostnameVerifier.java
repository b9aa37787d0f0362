/*
 * Checks that a TLS peer certificate matches the host name, with two fallbacks when it does not. A
 * mismatched certificate is still accepted if CertificateStorageManager already holds it, or if
 * the CertificateVerifierHelper handler accepts it for the user-input address. Each check parses
 * the leaf certificate into a CertificateItem, hands it to CertificateStorageManager, and records
 * two static flags there: whether the strict host match passed, and whether the certificate was
 * accepted at all. The one-argument verify reads its certificate from the session stored by the
 * callback form, so it must follow a session callback.
 */
package com.zalvono.sylibx.sycertificatemanager.hostverifier;

import android.content.Context;
import android.util.Log;

import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateVerifierHelper;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class SynoHostnameVerifier implements HostnameVerifier {

    private final String TAG = SynoHostnameVerifier.class.getSimpleName();

    /**
     * The last session passed to the verify callback. This field is shared between calls, which is
     * why both verify methods lock on this object.
     */
    private SSLSession mSslSession;
    private final StrictHostnameVerifier mStrictHostnameVerifier;
    private final Context mContext;
    /**
     * Can be replaced through updateUserInputAddress, and the next verify uses the new value.
     */
    private String mUserInputAddress;

    public SynoHostnameVerifier(Context context, String userInputAddress) {
        mStrictHostnameVerifier = new StrictHostnameVerifier();
        mContext = context.getApplicationContext();
        mUserInputAddress = userInputAddress;
    }

    public void updateUserInputAddress(String userInputAddress) {
        mUserInputAddress = userInputAddress;
    }

    @Override
    public synchronized boolean verify(String host, SSLSession session) {
        mSslSession = session;
        // With no readable leaf certificate, both flags are cleared and the connection is refused
        // without running the host check.
        if (getX509Certificate() == null) {
            setIsLegalCertificate(false);
            setIsLegalOrTrustedCertificate(false);
            return false;
        }
        try {
            // Any SSLException from the checks means a refusal. The flags have already been
            // written by that method's finally block.
            verify(host);
            return true;
        } catch (SSLException e) {
            return false;
        }
    }

    public synchronized void verify(String host) throws SSLException {
        final X509Certificate x509Certificate = getX509Certificate();
        // Returns without writing the flags when no session has been stored yet, or when the
        // session's first certificate is not X.509.
        if (x509Certificate == null) {
            return;
        }

        final CertificateItem certificateItem
                = new CertificateItem.Builder()
                .parse(x509Certificate,
                        mUserInputAddress)
                .build();

        CertificateStorageManager.setCurrentCertificateItemIfNecessary(mUserInputAddress,
                certificateItem);

        boolean isLegal = true;
        boolean isLegalOrTrusted = true;

        try {
            // Uses strict matching: a wildcard covers one label only, so *.example.com matches
            // a.example.com but not a.b.example.com. A mismatch throws and sends control to the
            // fallbacks.
            mStrictHostnameVerifier.verify(host, x509Certificate);
            isLegal = true;
            isLegalOrTrusted = true;
        } catch (SSLException e) {
            isLegal = false;
            // The fallbacks run in this order: a certificate already held by
            // CertificateStorageManager, then the CertificateVerifierHelper handler. isLegal stays
            // false either way, so this is the only path where the two flags differ.
            if (checkInvalidCertificateTrustedByUser(certificateItem)) {
                isLegalOrTrusted = true;
            } else if (CertificateVerifierHelper.onHandleQuickConnectCertificateRelatedException(mContext,
                    mUserInputAddress,
                    x509Certificate)) {
                isLegalOrTrusted = true;
            } else {
                isLegalOrTrusted = false;
                // Rethrown only when both fallbacks refuse. The finally block still records both
                // flags as false before the exception leaves.
                throw e;
            }
        } finally {
            setIsLegalCertificate(isLegal);
            setIsLegalOrTrustedCertificate(isLegalOrTrusted);
        }
    }

    private X509Certificate getX509Certificate() {
        X509Certificate x509Certificate = null;
        if (mSslSession != null) {
            try {
                final Certificate[] chains = mSslSession.getPeerCertificates();
                // Only the first entry, the peer's own certificate, is used; the rest of the chain
                // is ignored.
                if (chains != null && chains.length > 0) {
                    final Certificate chain = chains[0];
                    if (chain instanceof X509Certificate) {
                        x509Certificate = (X509Certificate) chain;
                    }
                }
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
        }
        return x509Certificate;
    }

    private boolean checkInvalidCertificateTrustedByUser(CertificateItem certificateItem) {
        return getCertificateStorageManager().containCertificate(certificateItem);
    }

    private void setIsLegalCertificate(boolean isLegal) {
        CertificateStorageManager.setIsLegalCertificate(isLegal);
        // Unlike SynoTrustManager, this writes the flag when the check passes as well, so true is
        // written on success.
        if (!isLegal)
            Log.e(TAG, "SynoHostnameVerifier verify fail");
    }

    private void setIsLegalOrTrustedCertificate(boolean isLegalOrTrusted) {
        CertificateStorageManager.setIsLegalOrTrustedCertificate(isLegalOrTrusted);
    }

    private CertificateStorageManager getCertificateStorageManager() {
        return CertificateStorageManager.getInstance(mContext);
    }
}
