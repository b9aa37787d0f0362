/*
 * Drives a runtime permission request. Subclasses supply the permissions, the request code, the
 * rationale dialog and a grant hook, and the base class decides whether to grant at once, show the
 * rationale, or ask the system. requestPermission stores the grant callback and the request code,
 * and onRequestPermissionsResult matches against them later, so the host activity must forward its
 * results to that method. After a refusal, the deny action runs if a rationale can still be shown;
 * otherwise the never-ask action runs. The rationale dialog continues the flow through
 * PermissionRequest.
 */
package com.zalvono.dsnote.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.zalvono.dsnote.permission.action.Action;
import com.zalvono.dsnote.permission.action.DenyAction;

import java.util.Arrays;

public abstract class AbsPermissionHelper {
    public static final String PREFS_PERMISSIONS = "pref_permissions";

    private final Activity mActivity;
    private final SharedPreferences mPrefs;

    private DenyAction mOnDeny;
    private Action mOnNeverAsk;
    private Action mOnGrant;
    private int mRequestCode;
    /**
     * The list is taken from getPermissions on first use and never refreshed.
     */
    private String[] mPermissions;

    public AbsPermissionHelper(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS_PERMISSIONS, Context.MODE_PRIVATE);
    }

    public final SharedPreferences getPreference() {
        return mPrefs;
    }

    public final boolean isPermissionGranted() {
        if (mPermissions == null) {
            mPermissions = getPermissions();
        }

        return PermissionUtil.hasAllPermissions(mActivity, mPermissions);
    }

    /**
     * Returning true shows the rationale dialog whenever permissions are missing, even when
     * showRationale is false.
     */
    protected boolean isAlwaysShowRationale() {
        return false;
    }

    protected abstract String[] getPermissions();

    protected abstract void onShowRationaleDialog(PermissionRequest request);

    protected abstract void onPermissionGranted();

    protected abstract int getRequestCode();

    public AbsPermissionHelper setOnDenyAction(DenyAction onDeny) {
        mOnDeny = onDeny;
        return this;
    }

    public AbsPermissionHelper setOnNeverAskAction(Action onNeverAsk) {
        mOnNeverAsk = onNeverAsk;
        return this;
    }

    public void requestPermission() {
        requestPermission(null);
    }

    public void requestPermission(@Nullable Action onGrant) {
        requestPermission(onGrant, true);
    }

    /**
     * Reuses the last grant action and skips the rationale unless the subclass always shows it.
     */
    public void requestPermissionAgain() {
        // Callback onGrant with last request
        requestPermission(mOnGrant, false);
    }

    public void requestPermission(@Nullable Action onGrant, boolean showRationale) {
        mOnGrant = onGrant;
        if (mPermissions == null) {
            mPermissions = getPermissions();
        }
        mRequestCode = getRequestCode();
        // The checks run in this order: everything already granted, then the rationale dialog,
        // then the system request.
        if (PermissionUtil.hasAllPermissions(mActivity, mPermissions)) {
            callOnGrant();
        } else if (isAlwaysShowRationale() ||
                (showRationale && shouldShowRequestPermissionRationale(mActivity, mPermissions))) {
            onShowRationaleDialog(new PermissionRequest());
        } else {
            ActivityCompat.requestPermissions(mActivity, mPermissions, mRequestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Both the request code and the permission array must match, element by element and in
        // order. Any other result is ignored.
        if (requestCode == mRequestCode && Arrays.equals(mPermissions, permissions)) {
            if (verifyPermissions(grantResults)) {
                callOnGrant();
            } else {
                // If the system would show no rationale for any of the permissions after a
                // refusal, the refusal is treated as "never ask again".
                if (!shouldShowRequestPermissionRationale(mActivity, mPermissions)) {
                    callOnNeverAsk();
                } else {
                    callOnDeny();
                }
            }
        }
    }

    private void onRequestProceed() {
        ActivityCompat.requestPermissions(mActivity, mPermissions, mRequestCode);
    }

    private void onRequestCancel() {
        callOnDeny();
    }

    private void callOnDeny() {
        if (mOnDeny != null) {
            mOnDeny.onCall(this);
        }
    }

    private void callOnNeverAsk() {
        if (mOnNeverAsk != null) {
            mOnNeverAsk.onCall();
        }
    }

    /**
     * The subclass hook runs before the caller's grant action.
     */
    private void callOnGrant() {
        onPermissionGranted();
        if (mOnGrant != null) {
            mOnGrant.onCall();
        }
    }

    /**
     * Returns true as soon as any one permission needs a rationale.
     */
    private static boolean shouldShowRequestPermissionRationale(Activity activity,
                                                               String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }

    private static boolean verifyPermissions(int... grantResults) {
        // An empty array, which Android delivers when a request is cancelled, counts as refused.
        if (grantResults.length == 0) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public Activity requireActivity() {
        return mActivity;
    }

    /**
     * This object is handed to onShowRationaleDialog. proceed starts the system request with the
     * stored permissions and code, and cancel runs the deny action.
     */
    protected class PermissionRequest {
        protected void proceed() {
            onRequestProceed();
        }

        protected void cancel() {
            onRequestCancel();
        }
    }
}
