/*
 * Posts an API info query for all APIs to query.cgi under a base URL and returns that base URL
 * paired with the parsed result. The constructor sets up an HTTP client with a certificate
 * interceptor, timeouts and a verification flag taken from the app's settings. call() blocks on
 * the calling thread. The Call it stores can be fetched through getCall from another thread while
 * the request runs.
 */
package com.zalvono.dsnote.callables;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.ApiQueryVo;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.sycertificatemanager.interceptor.SynoCertificateInterceptor;
import com.zalvono.sylibx.syhttp3.SyHttpClient;

import java.io.Reader;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class QueryCallable implements Callable<Pair<URL, ApiQueryVo>> {
    private final URL mUrl;
    private final SyHttpClient mClient;

    private Call mCall;

    private long mDelay = -1;

    public QueryCallable(Context context, URL url) {
        mUrl = url;

        mClient = new SyHttpClient();
        String address = NetUtils.getAddress(context);
        if (address == null) {
            // A missing address becomes an empty string before it is given to the interceptor.
            address = "";
        }
        // The interceptor is built around the client, but the instance is not kept, so any effect
        // it has comes from its constructor.
        new SynoCertificateInterceptor(mClient, context, address);
        mClient.setConnectTimeout(WebAPI.CONN_TIMEOUT, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(WebAPI.READ_TIMEOUT, TimeUnit.MILLISECONDS);
        mClient.setVerifyCertificate(NetUtils.needVerifyCertificate(context));
    }

    public void setDelay(long time, TimeUnit unit) {
        // Converts to milliseconds. The default of -1, and also 0, mean no delay.
        mDelay = unit.toMillis(time);
    }

    @Override
    public Pair<URL, ApiQueryVo> call() throws Exception {
        // The endpoint is the base URL's external form followed by /webapi/query.cgi. A base that
        // ends in a slash therefore produces a double slash.
        URL url = new URL(String.format(Locale.ENGLISH, "%s/%s/%s", mUrl.toExternalForm(), "webapi", "query.cgi"));

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("api", "SYNO.API.Info");
        builder.add("method", "query");
        builder.add("version", Integer.toString(1));
        builder.add("query", "all");

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(builder.build());

        Call call = mClient.newCall(requestBuilder.build());
        // The Call is stored before execute blocks, so getCall can return it while the request is
        // in flight.
        mCall = call;
        Response response = call.execute();

        Reader reader = null;
        try {
            reader = response.body().charStream();
            Gson gson = new Gson();
            ApiQueryVo vo = gson.fromJson(reader, ApiQueryVo.class);
            // A server error throws here, before any delay, so failures come back immediately.
            VoUtils.assertNotError(vo);

            // The pause happens only after a successful parse and holds back the result by the set
            // delay.
            if (mDelay > 0) {
                Thread.sleep(mDelay);
            }

            return new Pair<>(mUrl, vo);
        } finally {
            IOUtils.closeSilently(reader);
        }
    }

    /**
     * Returns null until call() has created a request.
     */
    public Call getCall() {
        return mCall;
    }
}
