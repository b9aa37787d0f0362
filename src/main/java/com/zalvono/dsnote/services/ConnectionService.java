/*
 * Background service that keeps the app's server address reachable and moves its session to a new
 * address when QuickConnect finds one. onCreate registers the connection listener, builds an
 * OkHttp client with 30-second timeouts, and schedules a ping every 30 minutes. A failed ping, or
 * a start intent with ACTION_QUICK_CONNECT, runs quickConnect. quickConnect asks RelayManager to
 * resolve the QuickConnect id. When an address comes back, the WebAPI URL is updated and the
 * listener copies the cookies stored for the old URL onto the new host. mWebAPI and mHttpClient
 * are set in onCreate and used by every later step.
 */
package com.zalvono.dsnote.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zalvono.dsnote.net.PersistentCookieStore;
import com.zalvono.sylibx.syhttp3.TrustAllCertsManager;
import com.zalvono.dsnote.net.VerifyCertsManager;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.tasks.PeriodicTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.lib.relay.Errno;
import com.zalvono.lib.relay.RelayManager;
import com.zalvono.lib.relay.RelayService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class ConnectionService extends RelayService {

    private static final String TAG = ConnectionService.class.getSimpleName();

    public static final String ACTION_QUICK_CONNECT = "action_quick_connect";

    private static final int CONN_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;

    private WebAPI mWebAPI;
    private OkHttpClient mHttpClient;
    /**
     * Called from gotAddress in quickConnect with the URL that was connected before the lookup. It
     * is also registered with RelayService in onCreate.
     */
    private OnConnectionChangedListener mConnectionListener = new OnConnectionChangedListener() {
        @Override
        public void onConnectionChanged(String serverId, URL origUrl, URL newUrl,
                                        RelayManager.Connectivity connectivity) {
            Log.i(TAG, "connection is changed");

            // For these two connectivity kinds the listener returns without copying any cookies.
            if (connectivity == RelayManager.Connectivity.FROM_IP_DDNS ||
                    connectivity == RelayManager.Connectivity.NOT_CONNECTED) {
                Log.d(TAG, "connectivity: " + connectivity.toString());
                return;
            }
            try {
                PersistentCookieStore cookieStore = new PersistentCookieStore(ConnectionService.this);
                // Each cookie is rebuilt with the new host as its domain and keeps its path,
                // version, max-age, discard and secure settings. This lets the session stored for
                // the old address be sent to the new one. A URISyntaxException stops the copy of
                // any cookies not yet copied.
                List<HttpCookie> cookies = cookieStore.get(origUrl.toURI());
                for (HttpCookie cookie : cookies) {
                    URI newURI = newUrl.toURI();
                    HttpCookie newCookie =
                            new HttpCookie(cookie.getName(), cookie.getValue());
                    newCookie.setDomain(newURI.getHost());
                    newCookie.setPath(cookie.getPath());
                    newCookie.setVersion(cookie.getVersion());
                    newCookie.setMaxAge(cookie.getMaxAge());
                    newCookie.setDiscard(cookie.getDiscard());
                    newCookie.setSecure(cookie.getSecure());
                    cookieStore.add(newURI, newCookie);
                }
            } catch (URISyntaxException e) {
                Log.e(TAG, "onConnectionChanged:", e);
            }
        }
    };

    @Override
    public void onCreate() {
        // Both the WebAPI instance and the HTTP client must exist before the periodic task first
        // calls testConnection.
        super.onCreate();
        setOnConnectionChangedListener(mConnectionListener);

        mHttpClient = createStandardHttpClient();
        mWebAPI = WebAPI.getInstance(this);

        PeriodicTask periodicTask = new PeriodicTask();
        periodicTask.setDelay(1000 * 60 * 30);  // 30 minutes
        periodicTask.setPeriod(1000 * 60 * 30);  // 30 minutes
        periodicTask.setTimerTask(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "start periodically test quick connection");
                testConnection();
            }
        });
        periodicTask.execute();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents that are null, have no action, or have any action other than
        // ACTION_QUICK_CONNECT go straight to the superclass.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                case ACTION_QUICK_CONNECT:

                    Log.i(TAG, "restart quick connect");
                    try {
                        RelayManager relayMan = RelayManager.getInstance(getBaseContext());
                        String protocol = relayMan.getProtocol();
                        String serverId = NetUtils.getAddress(getBaseContext());

                        if (!TextUtils.isEmpty(serverId) && RelayManager.isQuickConnectId(serverId)) {
                            URL url = new URL(protocol, serverId, "");
                            quickConnect(url);
                        }
                    } catch (MalformedURLException murle) {
                        Log.e(TAG, "MalformedURLException", murle);
                    }
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("TrulyRandom")
    private OkHttpClient createStandardHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManager[] trustAllCerts;

            // When certificate checking is required, VerifyCertsManager is the trust manager,
            // together with a strict hostname verifier.
            if (NetUtils.needVerifyCertificate(this)) {
                trustAllCerts = new TrustManager[] {
                        VerifyCertsManager.getInstance()
                };
                context.init(null, trustAllCerts, new SecureRandom());
                client.setSslSocketFactory(context.getSocketFactory());
                client.setHostnameVerifier(new StrictHostnameVerifier());
            } else {
                trustAllCerts = new TrustManager[] {
                        TrustAllCertsManager.getInstance()
                };
                context.init(null, trustAllCerts, new SecureRandom());
                client.setSslSocketFactory(context.getSocketFactory());
                client.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return true;
                    }
                });
            }

        } catch(NoSuchAlgorithmException nsae) {
            Log.e(TAG, "NoSuchAlgorithmException: ", nsae);
        } catch (KeyManagementException kme) {
            Log.e(TAG, "KeyManagementException: ", kme);
        }

        return client;
    }

    private boolean testConnection() {
        InputStream is = null;
        URL url = mWebAPI.getURL();
        String address = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() +
                "/webman/pingpong.cgi";

        Request request = new Request.Builder()
                .url(address)
                .build();

        try {
            Response response = mHttpClient.newCall(request).execute();
            is = response.body().byteStream();
        } catch (IOException e) {
            try {
                RelayManager relayMan = RelayManager.getInstance(getBaseContext());
                String protocol = relayMan.getProtocol();
                String serverId = NetUtils.getAddress(getBaseContext());

                if (!TextUtils.isEmpty(serverId) && RelayManager.isQuickConnectId(serverId)) {
                    quickConnect(new URL(protocol, serverId, ""));
                }
            } catch (MalformedURLException murle) {
                Log.e(TAG, "MalformedURLException", murle);
            }
        }

        return (is != null);
    }

    private void quickConnect(final URL url) {
        // The scheme is compared case-insensitively, so "HTTPS" also selects DSM_HTTPS, and every
        // other scheme selects DSM.
        RelayManager.ServiceID id = url.getProtocol().equalsIgnoreCase("https") ?
                RelayManager.ServiceID.DSM_HTTPS : RelayManager.ServiceID.DSM;

        RelayManager relayMan = RelayManager.getInstance(this);
        // Captured before the lookup so that gotAddress can copy cookies from the address in use
        // before the change.
        final URL origUrl = RelayManager.getConnectedURL(this);
        // The action is set before getRealAddress, so the callbacks are in place for that lookup's
        // results.
        relayMan.setOnConnectionAction(new RelayManager.OnConnectionAction() {
            @Override
            public int failed(Errno errno) {
                Log.e(TAG, "QuickConnect failed, errno: " + errno);
                return 0;
            }

            @Override
            public HttpPost getQueryDSRequest(String protocol, String ip, int port) {
                String address = protocol + "://" + ip + ":" + port + "/webman/pingpong.cgi";
                return new HttpPost(address);
            }

            @Override
            public void gotAddress(String serverId, URL newUrl, RelayManager.Connectivity connectivity) {
                // The WebAPI URL is updated before the cookies are copied.
                mWebAPI.setURL(newUrl);
                mConnectionListener.onConnectionChanged(serverId, origUrl, newUrl, connectivity);
            }
        });
        relayMan.getRealAddress(url, id);
    }
}
