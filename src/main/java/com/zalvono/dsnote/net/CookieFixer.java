/*
 * Upgrades the app's stored cookies once, step by step, using a schema number kept in its own
 * preferences file. fixCookieStore runs every step from the stored number up to VERSION in order.
 * A store at 0 first has its keys normalized in the plain "cookieStore" file, then has every value
 * encrypted into "synoCookieStore". The final number is saved so completed steps are skipped on
 * later calls.
 */
package com.zalvono.dsnote.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvono.sylib.security.KeyStoreHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CookieFixer {

    private static final String TAG = "CookieFixer";

    private static final String PREF_NAME = "fixCookie";
    private static final String KEY_VERSION = "version";
    /**
     * Target schema: a new step needs a matching case in the switch and a raised value here.
     */
    private static final int    VERSION = 2;

    public static void fixCookieStore(Context context) {
        if (context.getApplicationContext() != null)
            context = context.getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int ver = pref.getInt(KEY_VERSION, 0);
        Log.d(TAG, "Version : " + ver + " / " + VERSION);
        for ( ; ver < VERSION; ver++) {
            switch (ver) {
                case 0:
                    fixIPv6_0_to_1(context);
                    break;
                case 1:
                    migratePlainToCipher_1_to_2(context);
                    break;
            }
        }
        // Written only after every pending step has run, so a process death before this line
        // reruns the steps on the next call.
        pref.edit().putInt(KEY_VERSION, ver).apply();
    }

    private static void fixIPv6_0_to_1(Context context) {
        SharedPreferences syncCookie = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);

        // ver holds the log line here, not a version number.
        String ver = "--- fixIPv6 ---";
        Log.d(TAG, ver);
        Set<String> keys = syncCookie.getAll().keySet();
        Map<String, String> mapCookie = new HashMap<>();

        for (String key : keys) {
            ver = "";
            String value = syncCookie.getString(key, "");

            if (!key.matches("https?://[^/]+/\\|.+")) {
                ver = "Found illegal : " + key + " => ";
                key = key.replaceAll("(https?://[^/]+/)[^|]+(\\|.+)", "$1$2");
                if (key.contains("]:"))
                    key = key.replaceAll("\\]:\\d+", "]");
            }
            ver += key;
            // Two keys rewritten to the same form collapse into one entry, and the value seen last
            // in the key set's iteration order wins.
            mapCookie.put(key, value);
            Log.d(TAG, ver);
        }

        SharedPreferences.Editor editor = syncCookie.edit();
        // Clears the whole file and rewrites it from the map, so rewritten keys replace their
        // originals.
        editor.clear();
        for (String key : mapCookie.keySet()) {
            editor.putString(key, mapCookie.get(key));
        }

        editor.apply();
    }

    /**
     * Each value is stringified and encrypted with the keystore helper into "synoCookieStore";
     * values whose encryption returns null are not copied, and since the plain file is then
     * cleared and deleted, those entries are lost.
     */
    private static void migratePlainToCipher_1_to_2(Context context) {

        SharedPreferences syncCookie = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        KeyStoreHelper keyStoreHelper = KeyStoreHelper.get(context);

        Map<String, ?> plain = syncCookie.getAll();
        Map<String, String> cipherDecode = new HashMap<>();
        for (Map.Entry<String, ?> entrySet : plain.entrySet()) {
            String n = entrySet.getKey();
            String cipher = keyStoreHelper.encryptAndEncode(String.valueOf(entrySet.getValue()));
            if (cipher != null)
                cipherDecode.put(n, cipher);
        }

        SharedPreferences synoCookie = context.getSharedPreferences("synoCookieStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = synoCookie.edit();
        for (Map.Entry<String, String> entry : cipherDecode.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }

        editor.apply();
        syncCookie.edit().clear().apply();
        context.deleteSharedPreferences("cookieStore");
    }
}
