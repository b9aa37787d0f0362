/*
 * Wires the certificate checks into an HTTP client. Each constructor makes one
 * SynoHostnameVerifier and one SynoTrustManager for the user-input address, then installs the
 * verifier as the client's hostname verifier along with a TLS socket factory built on the trust
 * manager. As an OkHttp interceptor it passes every request on unchanged; it holds the two
 * checkers so that updateUserInputAddress can redirect both at once. The two constructors differ
 * only in the client type they configure.
 */
package com.zalvono.sylibx.sycertificatemanager.interceptor;

import android.content.Context;

import com.zalvono.sylibx.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylibx.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylibx.syhttp3.SyHttpClient;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class SynoCertificateInterceptor implements Interceptor {

    private final Context mContext;
    private final SynoHostnameVerifier mSynoHostnameVerifier;
    private final SynoTrustManager mSynoTrustManager;

    /**
     * Use {@link SynoHostnameVerifier} and {@link SynoTrustManager} to handle SSL related behavior
     *
     * @param syHttpClient Synology HTTP client
     * @param context The context of activity
     * @param userInputAddress User input address or Quick Connect alias
     */
    public SynoCertificateInterceptor(SyHttpClient syHttpClient,
                                      Context context,
                                      String userInputAddress) {
        // Holding the application context keeps the interceptor and its checkers from referencing
        // the passed activity.
        mContext = context.getApplicationContext();
        mSynoHostnameVerifier = new SynoHostnameVerifier(mContext, userInputAddress);
        mSynoTrustManager = new SynoTrustManager(mContext, userInputAddress);
        // The verifier is installed first. If the socket factory cannot be built, the client still
        // uses this verifier, but the trust manager is not installed.
        syHttpClient.setHostnameVerifier(mSynoHostnameVerifier);
        setSSlSocketFactory(syHttpClient);
    }

    /**
     * Same as {@link #SynoCertificateInterceptor(SyHttpClient, Context, String)},
     * but configures an {@link OkHttpClient.Builder}.
     */
    public SynoCertificateInterceptor(OkHttpClient.Builder builder,
                                      Context context,
                                      String userInputAddress) {
        mContext = context.getApplicationContext();
        mSynoHostnameVerifier = new SynoHostnameVerifier(mContext, userInputAddress);
        mSynoTrustManager = new SynoTrustManager(mContext, userInputAddress);
        // Only clients built from this builder after this call pick up the verifier and the socket
        // factory.
        builder.hostnameVerifier(mSynoHostnameVerifier);
        setSSlSocketFactory(builder);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Requests and responses pass through untouched, because the checks run during the TLS
        // handshake inside the hostname verifier and the trust manager.
        return chain.proceed(chain.request());
    }

    /**
     * Both checkers read the address when they run a check, so the change applies to handshakes
     * after this call without rebuilding the client.
     */
    public void updateUserInputAddress(String userInputAddress) {
        mSynoTrustManager.updateUserInputAddress(userInputAddress);
        mSynoHostnameVerifier.updateUserInputAddress(userInputAddress);
    }

    // configure the SSLSocketFactory for self-defined CA
    private void setSSlSocketFactory(SyHttpClient syHttpClient) {
        SSLSocketFactory sslSocketFactory = getSocketFactory();
        if (sslSocketFactory != null) {
            syHttpClient.setSslSocketFactory(sslSocketFactory, mSynoTrustManager);
        }
    }

    private void setSSlSocketFactory(OkHttpClient.Builder builder) {
        SSLSocketFactory sslSocketFactory = getSocketFactory();
        if (sslSocketFactory != null) {
            // OkHttp takes the trust manager alongside the factory. Passing the same
            // SynoTrustManager the factory was built with keeps the two consistent.
            builder.sslSocketFactory(sslSocketFactory, mSynoTrustManager);
        }
    }

    private SSLSocketFactory getSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. SynoTrustManager is the
            // only trust manager, so every server chain goes through its checkServerTrusted.
            sslContext.init(null, new TrustManager[]{mSynoTrustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
    }
}
