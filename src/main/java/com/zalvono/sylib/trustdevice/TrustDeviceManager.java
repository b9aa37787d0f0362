/*
 * Stores device tokens under a key built from host and account, sealing each with KeyStoreHelper
 * before it reaches the preferences file. addDeviceId and migrateFromHelper both write through
 * store. getDeviceId reads a value and opens it, falling back to the value as stored. One instance
 * per process holds the application context.
 */
package com.zalvono.sylib.trustdevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.migrate.data.KsRef;

import java.util.Locale;
import java.util.Map;

/**
 * Keeps the device tokens ("did") that servers issue to a trusted device, one per server address
 * and account, encrypted in private preferences.
 */
public class TrustDeviceManager {
    private static final String PREFS_NAME = "sylibTrustDevice";
    private static final String SEPARATOR = "|";

    private static TrustDeviceManager sInstance;

    private final Context mContext;

    private TrustDeviceManager(Context context) {
        mContext = context;
    }

    public static synchronized TrustDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new TrustDeviceManager(app != null ? app : context);
        }
        return sInstance;
    }

    /**
     * Re-stores encrypted any token still kept in plain text.
     */
    public static void migrateFromHelper(Context context) {
        TrustDeviceManager manager = getInstance(context);
        // Walks every stored entry. A value that is not cipher data comes back as its own text
        // with deprecated set to true and is written again sealed. Sealed values, and empty ones,
        // leave the flag false or null and are skipped.
        for (Map.Entry<String, ?> entry : manager.getPrefs().getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            KsRef<Boolean> deprecated = KsRef.newBoolean();
            String token = manager.helper().decryptAsString((String) entry.getValue(), deprecated);
            if (token != null && Boolean.TRUE.equals(deprecated.get())) {
                manager.store(entry.getKey(), token);
            }
        }
    }

    /**
     * Returns null when no token is stored for the address and account.
     */
    public String getDeviceId(String host, String account) {
        String saved = getPrefs().getString(key(host, account), null);
        if (saved == null) {
            return null;
        }
        // A value that is not cipher data, or cannot be opened, is returned as stored.
        return helper().decryptAsString(saved, saved);
    }

    public void addDeviceId(String host, String account, String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // An existing token for the same host and account is replaced.
        store(key(host, account), deviceId);
    }

    private void store(String key, String deviceId) {
        String encoded = helper().encryptAndEncode(deviceId);
        // If encryption fails, the plain token is written, and a later migrateFromHelper seals it.
        // apply updates memory at once and writes the file in the background.
        getPrefs().edit().putString(key, encoded != null ? encoded : deviceId).apply();
    }

    private static String key(String host, String account) {
        // Example: host "NAS.Local" and account "admin" give "nas.local|admin". Only the host is
        // lowercased, and a null part becomes empty.
        return (host == null ? "" : host.toLowerCase(Locale.ENGLISH)) + SEPARATOR
                + (account == null ? "" : account);
    }

    private KeyStoreHelper helper() {
        return KeyStoreHelper.get(mContext);
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
