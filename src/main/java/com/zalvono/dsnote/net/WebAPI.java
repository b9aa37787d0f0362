/*
 * Holds one shared instance that resolves API names to ApiVo entries, builds request URLs from the
 * stored connect URL, and lazily creates a shared HTTP client with a persistent cookie store. The
 * name map starts with one seeded entry. setKnownAPIs replaces the map with a query result and
 * serializes it to a private app directory. getKnownAPI reads that file back when a name is not in
 * memory, and fetchAPI, getConnectURL and contains all look names up through it. The cookie store
 * exists only after getHttpClient has built a client, so cookie methods do nothing or return null
 * before that.
 */
package com.zalvono.dsnote.net;

import android.content.Context;
import android.util.Log;

import com.zalvono.dsnote.exceptions.NoApiException;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.SynoTrace;
import com.zalvono.dsnote.vos.api.ApiQueryVo;
import com.zalvono.dsnote.vos.api.ApiVo;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.sycertificatemanager.interceptor.SynoCertificateInterceptor;
import com.zalvono.sylibx.syhttp3.SyHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WebAPI {
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String BASE_URL = "webapi";
    public static final String QUERY_PATH = "query.cgi";
    public static final String API = "api";
    public static final String METHOD = "method";
    public static final String VERSION = "version";
    /**
     * Both timeouts are 30 seconds and are applied with TimeUnit.MILLISECONDS in
     * createStandardHttpClient.
     */
    public static final int CONN_TIMEOUT = 30000; // ms
    public static final int READ_TIMEOUT = 30000; // ms
    private static final String TAG = "WebAPI";
    private static WebAPI sInstance;
    private final Context mContext;
    /**
     * This map is replaced as a whole by resetKnownAPIs, setKnownAPIs or a disk read in
     * getKnownAPI; it is never edited entry by entry.
     */
    private HashMap<String, ApiVo> mKnownAPIs;
    private SyHttpClient mHttpClient;
    /**
     * This is assigned only in createStandardHttpClient, so it stays null until the first
     * getHttpClient call.
     */
    private PersistentCookieStore mCookieStore;
    /**
     * When this is non-empty it takes priority over NetUtils.getAddress as the address given to
     * the certificate interceptor.
     */
    private String mUserInputAddress = "";
    private SynoCertificateInterceptor mCertInterceptor;

    private WebAPI(Context context) {
        mContext = context;
        resetKnownAPIs();
    }

    /**
     * The context from the first call is kept for the life of the instance; context arguments on
     * later calls are ignored.
     */
    public static WebAPI getInstance(Context context) {
        if (sInstance == null) {
            synchronized (WebAPI.class) {
                if (sInstance == null) {
                    sInstance = new WebAPI(context);
                }
            }
        }
        return sInstance;
    }

    public URL getURL() {
        return NetUtils.getConnectURL(mContext);
    }

    /**
     * Makes url the connect URL (as NetUtils.setConnectURL).
     */
    public void setURL(URL url) {
        NetUtils.setConnectURL(mContext, url);
    }

    /**
     * After resetHttpClient the next call builds a new client, and with it a new cookie store and
     * a new certificate interceptor.
     */
    public SyHttpClient getHttpClient() {
        if (mHttpClient == null) {
            synchronized (WebAPI.class) {
                if (mHttpClient == null) {
                    mHttpClient = createStandardHttpClient();
                }
            }
        }

        return mHttpClient;
    }

    private SyHttpClient createStandardHttpClient() {
        SyHttpClient client = new SyHttpClient();
        SynoTrace.addNetworkInterceptor(client);

        // A new store is made each time a client is built, and mCookieStore always points at the
        // latest one.
        mCookieStore = new PersistentCookieStore(mContext);
        // With ACCEPT_ALL, every cookie the server sends is stored, which is where getSessionId
        // looks for the session cookie.
        client.setCookieHandler(new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL));

        client.setConnectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setVerifyCertificate(NetUtils.needVerifyCertificate(mContext));

        // For certificate inspect
        String address = mUserInputAddress;
        // The fallback order is the user-entered address if it is non-empty, then the NetUtils
        // address, then an empty string, so the interceptor never receives null.
        if (address == null || address.isEmpty()) {
            address = NetUtils.getAddress(mContext);
            if (address == null) {
                address = "";
            }
        }
        // The interceptor is kept in a field so that updateUserInputAddress can pass later address
        // changes to it.
        mCertInterceptor = new SynoCertificateInterceptor(client, mContext, address);

        return client;
    }

    /**
     * Only the references are dropped; the next getHttpClient builds replacements lazily.
     */
    public void resetHttpClient() {
        mHttpClient = null;
        mCertInterceptor = null;
    }

    /**
     * A null url is stored as an empty string. If no interceptor exists yet, the value is picked
     * up when the next client is built.
     */
    public void updateUserInputAddress(String url) {
        mUserInputAddress = url == null ? "" : url;
        if (mCertInterceptor != null) {
            mCertInterceptor.updateUserInputAddress(mUserInputAddress);
        }
    }

    /**
     * The single seeded entry points at QUERY_PATH, so this name can be resolved before any query
     * result has been stored.
     */
    public void resetKnownAPIs() {
        mKnownAPIs = new HashMap<>();
        mKnownAPIs.put(
                "SYNO.API.Info",
                new ApiVo(1, 1, QUERY_PATH));
    }

    /**
     * A name is looked up in memory first, then in the serialized "map" file. A successful file
     * read replaces the whole in-memory map even when the name is not in it. If the read fails,
     * the map stays as it was and null is returned.
     */
    public ApiVo getKnownAPI(final String name) {
        if (mKnownAPIs == null) {
            return null;
        }
        ApiVo vo = mKnownAPIs.get(name);
        if (vo != null) {
            return vo;
        }

        // INFO: fetch webapi from internal storage
        final File dir = mContext.getDir(TAG, Context.MODE_PRIVATE);
        final File file = new File(dir, "map");
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            mKnownAPIs = (HashMap<String, ApiVo>) ois.readObject();
            vo = mKnownAPIs.get(name);
            if (vo != null) {
                return vo;
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException: fetch webapi from internal storage failed", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException: fetch webapi from internal storage failed", e);
        } finally {
            IOUtils.closeSilently(ois);
        }

        return null;
    }

    /**
     * A null result changes nothing. A result whose data is null falls back to the seeded map, and
     * that seeded map is then written to the file, overwriting the earlier cache.
     */
    public void setKnownAPIs(final ApiQueryVo result) {
        if (result == null) {
            return;
        }

        mKnownAPIs = result.getData();
        if (mKnownAPIs == null) {
            resetKnownAPIs();
        }

        final File dir = mContext.getDir(TAG, Context.MODE_PRIVATE);
        final File file = new File(dir, "map");
        try {
            // The file written here is the one getKnownAPI reads back. A write failure is only
            // logged, and the in-memory map is already updated.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(mKnownAPIs);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            Log.e(TAG, "cache webapi in internal storage failed", e);
        }
    }

    /**
     * Example: for an entry with minimum 1 and maximum 3, version 2 returns the entry, while
     * version 4 throws NO_SUPPORT_VERSION with the message "4". Both ends of the range are
     * accepted.
     */
    public ApiVo fetchAPI(final String name, final int version) throws NoApiException {
        final ApiVo vo = getKnownAPI(name);

        if (vo == null) {
            throw new NoApiException(NoApiException.NoApiErrType.NO_SUCH_API, name);
        }

        if (version > vo.getMaxVersion() || version < vo.getMinVersion()) {
            throw new NoApiException(NoApiException.NoApiErrType.NO_SUPPORT_VERSION,
                    Integer.toString(version));
        }

        return vo;
    }

    public URL getConnectURL(final String name) throws NoApiException, MalformedURLException {
        final ApiVo vo = getKnownAPI(name);
        if (vo == null) {
            throw new NoApiException(NoApiException.NoApiErrType.NO_SUCH_API, name);
        }
        return getConnectURL(vo);
    }

    /**
     * The URL is the connect URL, then "webapi", then the entry path. For example, connect URL U
     * and path query.cgi give U/webapi/query.cgi.
     */
    public URL getConnectURL(ApiVo vo) throws MalformedURLException {
        // getURL reads NetUtils again on each call. When no connect URL is set, a
        // MalformedURLException is thrown instead of building a URL.
        if (getURL() == null) {
            Log.e(TAG, "getConnectURL is null");
            throw new MalformedURLException("getURL is null");
        }
        return new URL(String.format(Locale.ENGLISH, "%s/%s/%s",
                getURL().toExternalForm(), BASE_URL, vo.getPath()));
    }

    public void clearCookieStore() {
        if (mCookieStore != null) {
            mCookieStore.removeAll();
        }
    }

    /**
     * Returns the value of the first cookie named "id", matched case-insensitively, among the
     * cookies stored for this URL. Returns null when no store exists yet, when no cookie matches,
     * or when the URL cannot be converted to a URI.
     */
    public String getSessionId(URL url) {
        if (mCookieStore == null) {
            return null;
        }

        try {
            URI uri = url.toURI();
            for (HttpCookie cookie : mCookieStore.get(uri)) {
                if (cookie.getName().equalsIgnoreCase("id")) {
                    return cookie.getValue();
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "getSessionId", e);
        }

        return null;
    }

    /**
     * This goes through getKnownAPI, so a name missing from memory can cause the cached map file
     * to be loaded.
     */
    public boolean contains(final String name) {
        final ApiVo vo = getKnownAPI(name);
        return vo != null;
    }
}
