/*
 * Requests coarse and fine location with request code 2. Because isAlwaysShowRationale is true,
 * any missing permission leads to the rationale dialog instead of a direct system request. A
 * stored "no ask" flag, set the first time showOnDenyDialog shows its dialog, makes later
 * rationale steps cancel without any UI and later deny dialogs skip. reset clears the flag.
 */
package com.zalvono.dsnote.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsnote.R;

public class LocationPermissionHelper extends AbsPermissionHelper {
    private static final String KEY_LOCATION_NO_ASK = "location_no_ask";

    /**
     * Removing the flag makes both the rationale dialog and the deny dialog appear again.
     */
    public static void reset(Context context) {
        context.getSharedPreferences(PREFS_PERMISSIONS, Context.MODE_PRIVATE)
                .edit().remove(KEY_LOCATION_NO_ASK).apply();
    }

    public LocationPermissionHelper(Activity activity) {
        super(activity);
    }

    @Override
    protected String[] getPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    @Override
    protected void onShowRationaleDialog(PermissionRequest request) {
        // When the flag is set, cancelling runs the deny action without showing anything.
        if (isNoAskAgain()) {
            request.cancel();
            return;
        }

        new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.str_location_rationale)
                .setPositiveButton(R.string.str_agree, (dialog, which) -> request.proceed())
                .setNegativeButton(R.string.str_cancel, (dialog, which) -> request.cancel())
                .show();
    }

    @Override
    protected void onPermissionGranted() {
    }

    @Override
    protected int getRequestCode() {
        return 2;
    }

    /**
     * For a LocationPermissionHelper the dialog appears once, until reset clears the flag. For any
     * other helper type it always appears and no flag is touched.
     */
    public static void showOnDenyDialog(Context context, AbsPermissionHelper helper) {
        if (helper instanceof LocationPermissionHelper) {
            LocationPermissionHelper locHelper = (LocationPermissionHelper) helper;
            if (locHelper.isNoAskAgain()) {
                return;
            }
            locHelper.setNoAskAgain(true);
        }

        new AlertDialog.Builder(context)
                .setMessage(R.string.str_location_deny)
                .setPositiveButton(R.string.str_open_setting,
                        (dialog, which) -> PermissionUtil.openAppPermission(context))
                .setNegativeButton(R.string.str_ok, null)
                .show();
    }

    private void setNoAskAgain(boolean noAsk) {
        getPreference().edit().putBoolean(KEY_LOCATION_NO_ASK, noAsk).apply();
    }

    private boolean isNoAskAgain() {
        return getPreference().getBoolean(KEY_LOCATION_NO_ASK, false);
    }

    @Override
    protected boolean isAlwaysShowRationale() {
        return true;
    }
}
