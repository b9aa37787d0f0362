/*
 * Reacts to relay address changes for the configured server. When the resolved real URL moves,
 * cookies stored for the old URL are copied to the new host, and a manual pull is requested from
 * SyncService so syncing resumes at the new address. A connection failure clears the stored relay
 * record for the key. The key itself comes from the saved server address and its HTTPS setting.
 */
package com.zalvono.dsnote.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvono.dsnote.net.PersistentCookieStore;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.sylibx.syhttp3.relay.RelayRecord;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.RelayService;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class ConnectivityService extends RelayService {

    @Override
    public void onConnectivityChanged(RelayRecordKey relayRecordKey, RelayRecord oldRecord, RelayRecord newRecord) {
        // Every argument and both real URLs must be present; any gap throws
        // IllegalArgumentException before a cookie is touched.
        if (TextUtils.isEmpty(relayRecordKey.getServerId())) {
            throw new IllegalArgumentException("serverId is empty");
        }

        if (oldRecord == null) {
            throw new IllegalArgumentException("oldRecord == null");
        }

        if (newRecord == null) {
            throw new IllegalArgumentException("newRecord == null");
        }

        Context context = getApplicationContext();
        if (context == null) {
            throw new IllegalArgumentException("context = null");
        }

        URL oldURL = oldRecord.getRealURL();
        if (oldURL == null) {
            throw new IllegalArgumentException("oldURL == null");
        }

        URL newURL = newRecord.getRealURL();
        if (newURL == null) {
            throw new IllegalArgumentException("newURL == null");
        }

        try {
            URI oldURIWithPath = oldURL.toURI();
            URI newURIWithPath = newURL.toURI();

            // copy the cookies of the old address to the new address
            WebAPI api = WebAPI.getInstance(context);
            // Assumes WebAPI's client uses a CookieManager backed by PersistentCookieStore; any
            // other handler or store fails these casts.
            CookieManager manager = (CookieManager) api.getHttpClient().getCookieHandler();
            CookieStore store = manager.getCookieStore();

            PersistentCookieStore persistStore = (PersistentCookieStore) store;
            List<HttpCookie> cookieList = persistStore.get(oldURIWithPath);
            for (HttpCookie oldCookie : cookieList) {
                // Each cookie is rebuilt with the new host as its domain, so a session cookie set
                // for the old address is sent to the new one. Path, version, max age, discard and
                // secure are copied over as they were.
                HttpCookie newCookie = new HttpCookie(oldCookie.getName(), oldCookie.getValue());
                newCookie.setDomain(newURIWithPath.getHost());
                newCookie.setPath(oldCookie.getPath());
                newCookie.setVersion(oldCookie.getVersion());
                newCookie.setMaxAge(oldCookie.getMaxAge());
                newCookie.setDiscard(oldCookie.getDiscard());
                newCookie.setSecure(oldCookie.getSecure());

                persistStore.add(newURIWithPath, newCookie);
            }

            // reconnect server
            Intent intent = new Intent(context, SyncService.class);
            // The pull request is what reconnects; it is only sent when the cookie copy finishes
            // without a URI error.
            intent.putExtra("action", SyncService.Action.PULL_MANUAL);
            ServiceHelper.startService(context, intent);
        } catch (URISyntaxException e) {
            // A malformed URL is only logged, so neither the cookies nor the sync request go out.
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectFail(IOException e, RelayRecordKey relayRecordKey, RelayRecord relayRecord) {
        // The base handling runs first; afterwards the record for this key is cleared so that a
        // later lookup does not reuse the failed relay result.
        super.onConnectFail(e, relayRecordKey, relayRecord);

        RelayUtil.clearRelayRecord(relayRecordKey);
    }

    @Override
    public RelayRecordKey getRelayRecordKey() {
        Context context = getApplicationContext();
        String serverId = NetUtils.getAddress(context);
        if (TextUtils.isEmpty(serverId)) {
            // With no saved address there is no key, and null is returned instead of a key.
            return null;
        }
        return RelayRecordKey.getInstance(serverId, NetUtils.isHttps(context));
    }
}
