package com.zalvono.sylibx.sycertificatemanager.helper;

import android.content.Context;

import com.zalvono.sylibx.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylibx.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateVerifierHelper;

import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class HttpsURLConnectionHelper {

    /**
     * Verifies the certificate of the given {@link HttpsURLConnection} through
     * {@link CertificateVerifierHelper} when the connection uses a {@link SynoHostnameVerifier}.
     *
     * @param userInputUrlOrQuickConnectAlias User input address or Quick Connect alias
     * @param httpsURLConnection SSL HTTP streaming connection
     * @param trustManager Trust manager used for the connection
     */
    public static void verifyCertificate(Context context,
                                         boolean isForceStopIfDefaultCertificateFalse,
                                         String userInputUrlOrQuickConnectAlias,
                                         HttpsURLConnection httpsURLConnection,
                                         SynoTrustManager trustManager) throws SSLException, CertificateException {
        if (httpsURLConnection.getURL() != null &&
                httpsURLConnection.getHostnameVerifier() instanceof SynoHostnameVerifier) {
            SynoHostnameVerifier synoHostnameVerifier = (SynoHostnameVerifier) httpsURLConnection.getHostnameVerifier();
            // Checked against what the user typed, which can differ from the URL's host (an alias or relay).
            trustManager.updateUserInputAddress(userInputUrlOrQuickConnectAlias);
            synoHostnameVerifier.updateUserInputAddress(userInputUrlOrQuickConnectAlias);
            CertificateVerifierHelper.verifyCertificate(trustManager,
                    synoHostnameVerifier,
                    httpsURLConnection.getURL().getHost());
        }
    }
}
