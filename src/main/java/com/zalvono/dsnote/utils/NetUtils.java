/*
 * Central store for connection and login state, kept in private SharedPreferences files. The
 * settings file holds the server address, account, server hash, version info, admin and feature
 * flags, and the encrypted password and OTP code. Separate files hold the owner map, the package
 * version and the per-note passwords. The connect URL is also cached in a static field:
 * getConnectURL fills it lazily, and setConnectURL and resetConnectUrl keep it in step with the
 * stored copy. Secrets pass through KeyStoreHelper on every write and are re-encrypted when a read
 * reports a deprecated format. migrateSettingPrefs should run before secrets are read, so that
 * plain values left at settings version 0 are encrypted first.
 */
package com.zalvono.dsnote.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.dsnote.net.PersistentCookieStore;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.vos.api.ApiVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.data.CipherData;
import com.zalvono.sylib.security.migrate.data.KsRef;

import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class NetUtils {
    public static final String NS_BUILD_VERSION_SUPPORT_NESTED_TAG = "0520";
    private static final String TAG = NetUtils.class.getSimpleName();

    private static final String KEY_NS_HASH = "hash";
    private static final String KEY_BUILD_VERSION = "buildVersion";
    private static final String KEY_FULL_VERSION = "fullVersion";
    private static final String KEY_SUPPORT_PRECISE_SEARCH = "supportPreciseSearch";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_OTP_CODE = "otpCode";
    private static final String KEY_TRUST_DEVICE = "trustDevice";
    private static final String KEY_DEFAULT_NOTEBOOK_ID = "defaultNotebookId";
    private static final String KEY_IS_ADMIN = "isAdmin";
    private static final String PREF_SETTINGS = "settings";
    /**
     * Target version for migrateSettingPrefs. Raising it needs a matching case in its switch that
     * upgrades from the previous version.
     */
    private static final int PREF_SETTINGS_VERSION = 1;
    /**
     * Process-wide cache of the connect URL. Null means it has not been loaded yet or was reset,
     * and isHttps reads it directly without loading it.
     */
    private static URL sConnectURL = null;
    private static final String KEY_CONNECT_URL = "connectURL";

    private static final String PREF_PACKAGE = "prefPackage";
    private static final String PREF_NOTE_PASSWORD = "prefNotePassword";
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";
    private static final String KEY_BUILD = "build";

    private static final String KEY_LOGIN_USER_UID = "loginUserUid";
    private static final String PREF_OWNER_MAP = "prefOwnerMap";

    /**
     * Double-checked: the first check skips the class lock on the common already-migrated path,
     * and the second, inside the lock, stops two threads from both running a step. Each loop pass
     * upgrades from migratedVer to migratedVer + 1 and records the new version at once, so a run
     * that stops midway resumes at the next step. With stored version 0 and target 1, only
     * migratePasswordOtp_0_1 runs, and then 1 is stored.
     */
    public static void migrateSettingPrefs(@NonNull Context context) {
        if (!MigrateHelper.isNeedMigrate(context, PREF_SETTINGS, PREF_SETTINGS_VERSION)) {
            return;
        }
        synchronized (NetUtils.class) {
            if (!MigrateHelper.isNeedMigrate(context, PREF_SETTINGS, PREF_SETTINGS_VERSION)) {
                return;
            }
            int migratedVer = MigrateHelper.getCurrentVersion(context, PREF_SETTINGS, 0);
            while (migratedVer < PREF_SETTINGS_VERSION) {
                switch (migratedVer) {
                    case 0:
                        migratePasswordOtp_0_1(context);
                        break;
                }
                // updateVersion writes with apply, which changes the in-memory values immediately,
                // so a thread waiting on the lock sees the new version in its recheck.
                MigrateHelper.updateVersion(context, PREF_SETTINGS, ++migratedVer);
            }
        }
    }

    public static void clearSession(Context context) {
        clearSession(context, false);
    }

    /**
     * Removes only login and server data. The trust-device flag, the precise-search flag, the
     * owner map, the package version and the note passwords all survive. With keepRelayUrl true,
     * the cached and stored connect URL are kept as well.
     */
    public static void clearSession(Context context, boolean keepRelayUrl) {
        context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit()
                .remove(KEY_NS_HASH)
                .remove(KEY_BUILD_VERSION)
                .remove(KEY_FULL_VERSION)
                .remove(KEY_ADDRESS)
                .remove(KEY_ACCOUNT)
                .remove(KEY_PASSWORD)
                .remove(KEY_OTP_CODE)
                .remove(KEY_DEFAULT_NOTEBOOK_ID)
                .remove(KEY_IS_ADMIN)
                .apply();
        if (!keepRelayUrl)
            NetUtils.resetConnectUrl(context);
    }

    /**
     * Putting a null string through the editor removes the key. The next getConnectURL then reads
     * the empty default and falls through to the second preferences file.
     */
    public static void resetConnectUrl(Context context) {
        NetUtils.sConnectURL = null;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_CONNECT_URL, null);
        editor.apply();
    }

    /**
     * Returns the cached URL when one is set; otherwise it parses the stored string. If that
     * string is empty or malformed, it tries the "url" entry of the "RelayPreferences" file and
     * copies a valid result into settings, so later loads skip the fallback. If both fail, the
     * stack trace is printed and null is returned, and the cache stays empty so the next call
     * tries again.
     */
    public static URL getConnectURL(Context context) {
        if (sConnectURL != null) {
            return sConnectURL;
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
            String url = prefs.getString(KEY_CONNECT_URL, "");
            sConnectURL = new URL(url);
        } catch (MalformedURLException e) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("RelayPreferences", Context.MODE_PRIVATE);
                String url = prefs.getString("url", "");
                sConnectURL = new URL(url);
                setConnectURL(context, sConnectURL);
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
            }
        }
        return sConnectURL;
    }

    /**
     * url must be non-null because its external form is written; the cache and the stored copy are
     * updated together.
     */
    public static void setConnectURL(Context context, URL url) {
        sConnectURL = url;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_CONNECT_URL, url.toExternalForm());
        editor.apply();
    }

    /**
     * Reads only the static cache, so it returns false until getConnectURL or setConnectURL has
     * filled it: the null dereference then ends up in the catch. Any scheme other than "https"
     * also gives false.
     */
    public static boolean isHttps(Context context) {
        try {
            String scheme = NetUtils.sConnectURL.toURI().getScheme();
            return scheme.equals("https");
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    @Nullable
    public static String getNSHash(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_NS_HASH, null);
    }

    public static void setNSHash(Context context, @Nullable String nsHash) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_NS_HASH, nsHash);
        editor.apply();
    }

    public static boolean isAdmin(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                .getBoolean(KEY_IS_ADMIN, false);
    }

    public static void setIsAdmin(Context context, boolean isAdmin) {
        context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_IS_ADMIN, isAdmin)
                .apply();
    }


    public static String getNSFullVersion(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).getString(KEY_FULL_VERSION, "");
    }

    /**
     * Stores the full version string and then, through a separate apply, the build number used by
     * the feature checks below, so both values must come from the same VersionVo.
     */
    public static void setNSFullVersion(Context context, @NonNull NsInfoVo.VersionVo versionVo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_FULL_VERSION, versionVo.getFullVersion());
        editor.apply();

        setNSBuildVersion(context, versionVo.getBuild());
    }

    public static String getNSBuildVersion(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).getString(KEY_BUILD_VERSION, "");
    }

    public static void setNSBuildVersion(Context context, String version) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_BUILD_VERSION, version);
        editor.apply();
    }

    public static void setIsSupportPreciseSearch(Context context, boolean support) {
        context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SUPPORT_PRECISE_SEARCH, support)
                .apply();
    }

    public static boolean isSupportPreciseSearch(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SUPPORT_PRECISE_SEARCH, false);
    }

    /**
     * Compares the stored build as plain strings. "0600" and "0520" pass, "0519" fails, and the
     * empty default of an unset build fails, so the feature stays off until a version has been
     * saved.
     */
    public static boolean isSupportNestedTag(Context context) {
        String buildVersion = getNSBuildVersion(context);
        return buildVersion.compareTo(NS_BUILD_VERSION_SUPPORT_NESTED_TAG) >= 0;
    }

    /**
     * Uses the same build threshold as the nested-tag check.
     */
    public static boolean isSupportTagAndOperator(Context context) {
        String buildVersion = getNSBuildVersion(context);
        return buildVersion.compareTo(NS_BUILD_VERSION_SUPPORT_NESTED_TAG) >= 0;
    }

    /**
     * Builds a fresh PersistentCookieStore on every call and returns the value of the first cookie
     * for the URL named "id" in any letter case. Returns null when there is no such cookie or the
     * URL cannot be turned into a URI.
     */
    public static String getSessionId(@NonNull Context context, @NonNull URL url) {
        PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        try {
            URI uri = url.toURI();
            List<HttpCookie> cookies = cookieStore.get(uri);
            for (HttpCookie cookie : cookies) {
                if (cookie.getName().equalsIgnoreCase("id")) {
                    return cookie.getValue();
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "getSessionId", e);
        }
        return null;
    }

    public static String getAddress(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_ADDRESS, null);
    }

    public static void setAddress(Context context, String address) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ADDRESS, address);
        editor.apply();
    }

    public static String getAccount(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_ACCOUNT, null);
    }

    public static void setAccount(Context context, String account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCOUNT, account);
        editor.apply();
    }

    @Nullable
    public static String getPassword(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        final String saved = sharedPreferences.getString(KEY_PASSWORD, null);

        // The stored value is passed to decryptAsString as both the input and the second argument.
        // When the helper marks the stored form as deprecated through outDeprecated, the decrypted
        // value is written back through setPassword, so from then on it is stored with the current
        // encryption.
        KeyStoreHelper helper = KeyStoreHelper.get(context);
        KsRef<Boolean> outDeprecated = KsRef.newBoolean();
        String password = helper.decryptAsString(saved, saved, outDeprecated);
        if (!outDeprecated.isNull() && Boolean.TRUE.equals(outDeprecated.get())) {
            setPassword(context, password);
        }

        return password;
    }

    public static void setPassword(Context context, @NonNull String raw) {
        // Every write goes through KeyStoreHelper.encrypt, and the re-save in getPassword relies
        // on this to upgrade deprecated entries.
        KeyStoreHelper helper = KeyStoreHelper.get(context);
        CipherData data = helper.encrypt(raw);
        final String encoded = data != null ? data.getEncoded() : raw;
        context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PASSWORD, encoded)
                .apply();
    }

    @Nullable
    public static String getOTPCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        final String saved = sharedPreferences.getString(KEY_OTP_CODE, null);

        // Same decrypt-and-upgrade path as getPassword, applied to the OTP code entry.
        KeyStoreHelper helper = KeyStoreHelper.get(context);
        KsRef<Boolean> outDeprecated = KsRef.newBoolean();
        String otpCode = helper.decryptAsString(saved, saved, outDeprecated);
        if (!outDeprecated.isNull() && Boolean.TRUE.equals(outDeprecated.get())) {
            setOTPCode(context, otpCode);
        }

        return otpCode;
    }

    public static void setOTPCode(Context context, @NonNull String raw) {
        KeyStoreHelper helper = KeyStoreHelper.get(context);
        CipherData data = helper.encrypt(raw);
        final String encoded = data != null ? data.getEncoded() : raw;
        context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(KEY_OTP_CODE, encoded)
                .apply();
    }

    public static boolean isTrustDevice(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                .getBoolean(KEY_TRUST_DEVICE, false);
    }

    public static void setTrustDevice(Context context, boolean trust) {
        context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_TRUST_DEVICE, trust)
                .apply();
    }

    public static String getDefaultNotebookId(Context context) {
        return context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_DEFAULT_NOTEBOOK_ID, null);
    }

    public static void setDefaultNotebookId(Context context, String id) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_DEFAULT_NOTEBOOK_ID, id);
        editor.apply();
    }

    public static boolean needVerifyCertificate(Context context) {
        // Reads the "verify_certificate" switch from the default preferences file, not the
        // settings file, and gives false when it is unset.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("verify_certificate", false);
    }

    /******* Private Migrate Methods *******/
    private static void migratePasswordOtp_0_1(Context context) {
        // Encrypts the password and OTP code values that are present. Empty or missing entries are
        // skipped, and a value whose encryption returns null is left as it was. Both changes go
        // out in one apply, so readers see either neither or both.
        KeyStoreHelper helper = KeyStoreHelper.get(context);
        SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String password = prefs.getString(KEY_PASSWORD, "");
        if (!TextUtils.isEmpty(password)) {
            CipherData data = helper.encrypt(password);
            if (data != null) {
                editor.putString(KEY_PASSWORD, data.getEncoded());
            }
        }

        String otpCode = prefs.getString(KEY_OTP_CODE, "");
        if (!TextUtils.isEmpty(otpCode)) {
            CipherData data = helper.encrypt(otpCode);
            if (data != null) {
                editor.putString(KEY_OTP_CODE, data.getEncoded());
            }
        }
        editor.apply();
    }
    /*******        End        *******/

    public static long getLinkedUID(Context context) {
        // Returns -1 when no user has been linked. The uid lives in the owner-map file beside the
        // uid-to-name entries, so resetOwnerMap clears both.
        SharedPreferences prefs = context.getSharedPreferences(PREF_OWNER_MAP, Context.MODE_PRIVATE);
        try {
            return prefs.getLong(KEY_LOGIN_USER_UID, -1);
        } catch (ClassCastException e) {
            // value may have been stored as an int
            return prefs.getInt(KEY_LOGIN_USER_UID, -1);
        }
    }

    public static void setLinkedUID(Context context, long uid) {
        context.getSharedPreferences(PREF_OWNER_MAP, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LOGIN_USER_UID, uid)
                .apply();
    }

    public static void resetOwnerMap(Context context) {
        context.getSharedPreferences(PREF_OWNER_MAP, Context.MODE_PRIVATE).edit()
                .clear()
                .apply();
    }

    public static String getOwnerName(Context context, long loginUserUid) {
        // Owner names are keyed by the decimal uid string; for example, uid 1026 uses the key
        // "1026". Unknown uids give null.
        SharedPreferences prefs = context.getSharedPreferences(PREF_OWNER_MAP, Context.MODE_PRIVATE);
        return prefs.getString(Long.toString(loginUserUid), null);
    }

    public static void setOwner(Context context, long uid, String username) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_OWNER_MAP, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(Long.toString(uid), username)
                .apply();
    }

    @NonNull
    public static String getPackageVersion(@NonNull Context context) {
        // Joins the parts as major.minor-build; for example, "2", "5" and "1234" give "2.5-1234".
        // With nothing stored the result is ".-", never null.
        SharedPreferences prefs = context.getSharedPreferences(PREF_PACKAGE, Context.MODE_PRIVATE);
        final String build = prefs.getString(KEY_BUILD, "");
        final String major = prefs.getString(KEY_MAJOR, "");
        final String minor = prefs.getString(KEY_MINOR, "");
        return major + "." + minor + "-" + build;
    }

    public static void setPackageVersion(@NonNull Context context,
                                         @NonNull String build,
                                         @NonNull String major,
                                         @NonNull String minor) {
        // The parameters come in the order build, major, minor, unlike the major.minor-build order
        // of the string getPackageVersion returns.
        SharedPreferences prefs = context.getSharedPreferences(PREF_PACKAGE, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_BUILD, build)
                .putString(KEY_MAJOR, major)
                .putString(KEY_MINOR, minor)
                .apply();
    }

    public static void resetNotePassword(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NOTE_PASSWORD, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    @Nullable
    public static String getNotePassword(@NonNull Context context, @NonNull String guid) {
        // Per-note passwords are keyed by note guid in their own file. They follow the same
        // decrypt and upgrade-on-deprecated path as getPassword, re-saving under the same guid.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NOTE_PASSWORD, Context.MODE_PRIVATE);
        final String saved = prefs.getString(guid, null);

        KeyStoreHelper helper = KeyStoreHelper.get(context);
        KsRef<Boolean> outDeprecated = KsRef.newBoolean();
        String password = helper.decryptAsString(saved, saved, outDeprecated);
        if (!outDeprecated.isNull() && Boolean.TRUE.equals(outDeprecated.get())) {
            setNotePassword(context, guid, password);
        }

        return password;
    }

    public static void setNotePassword(@NonNull Context context, @NonNull String guid, @NonNull String raw) {
        KeyStoreHelper helper = KeyStoreHelper.get(context);
        CipherData data = helper.encrypt(raw);
        final String encoded = data != null ? data.getEncoded() : raw;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NOTE_PASSWORD, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(guid, encoded)
                .apply();
    }

    public static boolean supportApi(@NonNull Context context, @NonNull String name) {
        // Reports whether the WebAPI singleton knows the API name at all, whatever its version.
        WebAPI webApi = WebAPI.getInstance(context);
        return webApi.contains(name);
    }

    public static boolean supportApi(@NonNull Context context, @NonNull String name, int version) {
        // True only when the API is known and version lies within its inclusive range. With min 1
        // and max 3, versions 1 to 3 pass, while 0 and 4 fail.
        WebAPI webAPI = WebAPI.getInstance(context);
        ApiVo api = webAPI.getKnownAPI(name);
        if (api == null)
            return false;
        return version >= api.getMinVersion() && version <= api.getMaxVersion();
    }

    public static void handleWebViewSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Check need verify certificate or not
        Context context = view.getContext();
        // Without a context the preference that decides the outcome cannot be read, so the request
        // is cancelled.
        if (context == null) {
            handler.cancel();
            return;
        }

        boolean needVerifyCertificate = needVerifyCertificate(context);
        Log.e(TAG, "onReceivedSslError needVerifyCertificate = " + needVerifyCertificate + " , error = " + error);
        if (needVerifyCertificate) {
            handler.cancel();
        } else {
            handler.proceed();
        }
    }
}
