/*
 * Requests RECORD_AUDIO with request code 3. Its rationale step goes straight on to the system
 * request, so no explanation dialog is shown. showOnNeverAskDialog offers a button that opens the
 * app's permission settings.
 */
package com.zalvono.dsnote.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsnote.R;

public class RecordAudioPermissionHelper extends AbsPermissionHelper {

    public RecordAudioPermissionHelper(Activity activity) {
        super(activity);
    }

    @Override
    protected String[] getPermissions() {
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    @Override
    protected void onShowRationaleDialog(PermissionRequest request) {
        // Proceeding at once means a rationale case behaves like a plain system request.
        request.proceed();
    }

    @Override
    protected void onPermissionGranted() {
    }

    @Override
    protected int getRequestCode() {
        return 3;
    }

    public static void showOnNeverAskDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.str_audio_record_never_ask)
                .setPositiveButton(R.string.str_open_setting,
                        (dialog, which) -> PermissionUtil.openAppPermission(context))
                .setNegativeButton(R.string.str_ok, null)
                .show();
    }
}
