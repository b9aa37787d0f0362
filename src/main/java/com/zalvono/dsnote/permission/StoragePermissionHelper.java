/*
 * Picks the storage permission set once at class load, based on the SDK level. The overrides hand
 * that set and a fixed request code to the AbsPermissionHelper base class. Static helpers let
 * callers check the grant, or show a dialog that offers to open the app's permission settings.
 */
package com.zalvono.dsnote.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsnote.R;

@SuppressWarnings("WeakerAccess")
public class StoragePermissionHelper extends AbsPermissionHelper {
    public static String[] PERMISSIONS;
    static {
        // From Android 10 (Q) on, the set also asks for media location access, which the platform
        // requires to read unredacted location data in media files.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PERMISSIONS = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
            };
        } else {
            PERMISSIONS = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    public static boolean hasPermissions(@NonNull Context context) {
        // Checks the whole SDK-dependent array, so on Q and later the media-location permission
        // counts too.
        return PermissionUtil.hasAllPermissions(context, PERMISSIONS);
    }

    public StoragePermissionHelper(Activity activity) {
        super(activity);
    }

    @Override
    protected void onShowRationaleDialog(PermissionRequest request) {
        // No rationale is shown; the request continues at once.
        request.proceed();
    }

    @Override
    protected void onPermissionGranted() {
    }

    @NonNull
    @Override
    protected String[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    protected int getRequestCode() {
        // Constant request code 1, reported to the base class for this permission request.
        return 1;
    }

    /**
     * The negative button has a null listener, so it only dismisses the dialog.
     */
    public static void showOnNeverAskDialog(@NonNull final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.str_storage_never_ask)
                .setPositiveButton(R.string.str_open_setting, (dialog, which) -> PermissionUtil.openAppPermission(context))
                .setNegativeButton(R.string.str_ok, null).show();
    }
}
