/*
 * Decides during the TLS handshake whether a server's certificate chain is accepted. The platform
 * default trust manager is tried first. When it rejects the chain, the certificate is still
 * accepted if CertificateStorageManager already holds it or the CertificateVerifierHelper handler
 * accepts it for the user-input address. checkServerTrusted stores the chain and auth type in
 * fields and verify reads them back, so verify does nothing until a chain has been stored. Unlike
 * SynoHostnameVerifier, it writes the static legality flags on CertificateStorageManager only on
 * failure.
 */
package com.zalvono.sylibx.sycertificatemanager.trustmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateVerifierHelper;
import com.zalvono.sylibx.syhttp3.TrustManagerProvider;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class SynoTrustManager implements X509TrustManager {

    private final String TAG = SynoTrustManager.class.getSimpleName();

    /**
     * Shared by all instances and fetched once when the class loads. If TrustManagerProvider
     * supplies none, client checks are skipped and the default server check always fails, which
     * leaves only the fallbacks.
     */
    private static final X509TrustManager mX509TrustManager = TrustManagerProvider.getX509TrustManager();
    /**
     * The chain and auth type from the last server check, written under the lock in
     * checkServerTrusted and read by verify and getX509Certificate.
     */
    private X509Certificate[] mServerChain;
    private String mServerAuthType;
    private final Context mContext;
    private String mUserInputAddress;

    public SynoTrustManager(Context context, String userInputAddress) {
        mUserInputAddress = userInputAddress;
        mContext = context.getApplicationContext();
    }

    public void updateUserInputAddress(String userInputAddress) {
        mUserInputAddress = userInputAddress;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws
            CertificateException {
        if (mX509TrustManager != null) {
            mX509TrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws
            CertificateException {
        // An empty chain or auth type is refused before anything is stored, so the previously
        // stored chain stays in the fields.
        if (chain == null || chain.length == 0 || TextUtils.isEmpty(authType)) {
            throw new CertificateException("Empty server certificate chain or authentication type");
        }
        mServerChain = chain;
        mServerAuthType = authType;
        verify();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public void verify() throws CertificateException {
        final X509Certificate x509Certificate = getX509Certificate();
        // With no stored chain, this returns without checking anything and without touching the
        // flags.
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
            // The default trust manager's verdict decides isLegal. For example, a self-signed
            // certificate throws here and falls through to the fallbacks, while a chain to a
            // trusted root passes and leaves both flags true.
            internalCheckServerTrust();
            isLegal = true;
            isLegalOrTrusted = true;
        } catch (CertificateException e) {
            isLegal = false;
            // The fallbacks run in this order: a certificate CertificateStorageManager already
            // holds, then the CertificateVerifierHelper handler. Either one accepts the handshake
            // while isLegal stays false.
            if (checkInvalidCertificateTrustedByUser(certificateItem)) {
                isLegalOrTrusted = true;
            } else if (CertificateVerifierHelper.onHandleQuickConnectCertificateRelatedException(mContext,
                    mUserInputAddress,
                    x509Certificate)) {
                isLegalOrTrusted = true;
            } else {
                isLegalOrTrusted = false;
                // Rethrown only when both fallbacks refuse. The finally block records the failures
                // before the exception reaches the TLS layer and aborts the handshake.
                throw e;
            }
        } finally {
            // These calls only ever write false, so a later check that passes here does not clear
            // a failure recorded earlier.
            setIsLegalCertificateIfNecessary(isLegal);
            setIsLegalOrTrustedCertificateIfNecessary(isLegalOrTrusted);
        }
    }

    public X509Certificate getX509Certificate() {
        X509Certificate x509Certificate = null;
        if (mServerChain != null && mServerChain.length != 0) {
            // Index 0 is the server's own certificate; the rest of the chain is not parsed into
            // the CertificateItem.
            x509Certificate = mServerChain[0];
        }
        return x509Certificate;
    }

    private boolean checkInvalidCertificateTrustedByUser(CertificateItem certificateItem) {
        return getCertificateStorageManager().containCertificate(certificateItem);
    }

    private void setIsLegalCertificateIfNecessary(boolean isLegal) {
        if (!isLegal) {
            CertificateStorageManager.setIsLegalCertificate(false);
            Log.e(TAG, "SynoTrustManager verify fail");
        }
    }

    private void setIsLegalOrTrustedCertificateIfNecessary(boolean isLegalOrTrusted) {
        if (!isLegalOrTrusted) {
            CertificateStorageManager.setIsLegalOrTrustedCertificate(false);
        }
    }

    private CertificateStorageManager getCertificateStorageManager() {
        return CertificateStorageManager.getInstance(mContext);
    }

    private void internalCheckServerTrust() throws CertificateException {
        // A missing default manager becomes a CertificateException, so it takes the same fallback
        // path as an untrusted chain.
        if (mX509TrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        // When no chain or auth type is stored, the default check is skipped and counts as a pass.
        if (mServerChain != null
                && !TextUtils.isEmpty(mServerAuthType)) {
            mX509TrustManager.checkServerTrusted(mServerChain, mServerAuthType);
        }
    }
}
