/*
 * Keeps the app's passcode settings in the default SharedPreferences and gives shared helpers for
 * launching the passcode screen. The enable flag, the stored passcode, the lock expiration and the
 * fingerprint flag each live under their own key. The settings fragment reads and watches these
 * keys, while writes of the enable flag go through setPasscodeEnable. Launch helpers send an
 * explicit intent, limited to this package, carrying an int "type" extra that tells the passcode
 * activity which flow to run. The expiration setting is stored as an enum constant name and turned
 * into milliseconds on request.
 */
package com.zalvono.sylib.passcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvono.sylib.security.KeyStoreHelper;

public class PasscodeCommon {
    private static final String TAG = PasscodeCommon.class.getSimpleName();
    public static final String PACKAGE_NAME = PasscodeApplication.getContext().getPackageName();
    public static final String UPDATE_PASSCODE_ENABLE_ACTION = "com.zalvono.sylib.UPDATE_PASSCODE_ENABLE";
    public static final String METADATA_PASSCODE_SUMMARY = "com.zalvono.sylib.passcode.passcodeSummary";

    public static final String PREFERENCE_KEY_PASSCODE = "passcode";
    public static final String PREFERENCE_PASSCODE_EXPIRATION = "passcode_expiration";
    /**
     * Request code the caller gets back in onActivityResult after the for-result launch below.
     */
    public static final int REQUSET_CHECK_PASSCODE = 1006;

    public static final String KEY_PASSCODE_ENABLE = "passcode_enable";
    public static final String KEY_FINGERPRINT_ENABLE = "passcode_fingerprint_enable";

    /**
     * Constant names are what the expiration preference stores, so renaming one makes older stored
     * values fail to parse.
     */
    public enum PASSCODE_EXPIRATION {
        ALWAYS,
        MINNUTE_1,
        MINNUTE_2,
        MINNUTE_5,
        MINNUTE_10,
        MINNUTE_30
    }

    public static void setPasscodeEnable(final Context context, boolean enable) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PasscodeCommon.KEY_PASSCODE_ENABLE, enable);
        // Turning the passcode off also deletes the stored passcode in the same edit, so
        // re-enabling requires creating a new one.
        if (!enable) {
            editor.remove(PREFERENCE_KEY_PASSCODE);
        }
        // apply() writes asynchronously, but the in-memory value and change listeners such as the
        // settings fragment see the new flag at once.
        editor.apply();
    }

    public static boolean getPasscodeEnable(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_PASSCODE_ENABLE, false);
    }

    public static void makeSurePasscodeEncrypted(final Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing passcode reads as "", whose length 0 skips conversion.
        String passcode = settings.getString(PREFERENCE_KEY_PASSCODE, "");
        // A 4-character value is still the plain passcode
        if (passcode.length() == 4) {
            String plain_passcode = passcode;
            String encrypted_passcode = KeyStoreHelper.get(context).encryptAndEncode(plain_passcode);
            // If encryption returns null the plain value is left stored, so a later call can
            // retry.
            if (encrypted_passcode != null) {
                settings.edit().putString(PREFERENCE_KEY_PASSCODE, encrypted_passcode).apply();
            }
        }

    }

    public static void openPasscodeActivity(Activity activity, boolean bStartPasscodeForResult) {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE_NAME);
        intent.setAction("com.zalvono.sylib.openpasscode");
        // Always requests type 7; the int overload below lets callers pick the flow.
        intent.putExtra("type", 7);
        if (bStartPasscodeForResult)
            activity.startActivityForResult(intent, REQUSET_CHECK_PASSCODE);
        else
            activity.startActivity(intent);
    }

    public static boolean openPasscodeActivity(final Activity activity, final int type) {
        boolean success = false;
        // Returns false without launching when there is no activity, and also when no activity
        // resolves the intent.
        if (activity == null) return success;
        try {
            Intent intent = new Intent();
            intent.setPackage(PACKAGE_NAME);
            intent.setAction("com.zalvono.sylib.openpasscode");
            intent.putExtra("type", type);
            activity.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return success;
    }

    public static void backToHome(final Activity activity) {
        Intent home = new Intent("android.intent.action.MAIN");
        home.addCategory("android.intent.category.HOME");
        // NEW_TASK puts the launcher in its own task instead of stacking it on the caller's.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }

    private static PASSCODE_EXPIRATION getPasscodeExpiration(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to ALWAYS when nothing is stored; the stored string must match a constant
        // name exactly, since valueOf throws IllegalArgumentException otherwise.
        String prefValue = prefs.getString(PREFERENCE_PASSCODE_EXPIRATION, PASSCODE_EXPIRATION.ALWAYS.name());
        return PASSCODE_EXPIRATION.valueOf(prefValue);
    }

    public static long getPasscodeExpirationMilliSeconds(final Context context) {
        PASSCODE_EXPIRATION expirationType = getPasscodeExpiration(context);
        long expirationmins = 0;
        switch (expirationType) {
            case ALWAYS:
                expirationmins = 0;
                break;
            case MINNUTE_1:
                expirationmins = 1;
                break;
            case MINNUTE_2:
                expirationmins = 2;
                break;
            case MINNUTE_5:
                expirationmins = 5;
                break;
            case MINNUTE_10:
                expirationmins = 10;
                break;
            case MINNUTE_30:
                expirationmins = 30;
                break;
            default:
                break;
        }
        // Minutes become milliseconds, e.g. MINNUTE_5 gives 60 * 5 * 1000 = 300000, and ALWAYS
        // gives 0.
        long expiration = 60 * expirationmins * 1000;
        return expiration;
    }

    public static boolean isNeedPasscodeSummary(final Context context) {
        boolean needSummary = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packName = context.getPackageName();
            // Reads a boolean from this app's manifest meta-data; the result is false when the key
            // is absent or the package lookup fails.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packName, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                needSummary = applicationInfo.metaData.getBoolean(METADATA_PASSCODE_SUMMARY, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return needSummary;
    }

    public static boolean getFingerprintEnable(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same key the fingerprint checkbox in the settings fragment is bound to; defaults to off.
        return prefs.getBoolean(KEY_FINGERPRINT_ENABLE, false);
    }
}
