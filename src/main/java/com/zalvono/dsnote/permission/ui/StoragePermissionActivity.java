package com.zalvono.dsnote.permission.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.dsnote.permission.StoragePermissionHelper;
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider;

/**
 * A screen without content that asks for the storage permissions and finishes with RESULT_OK when
 * they are granted, RESULT_CANCELED otherwise.
 */
public class StoragePermissionActivity extends AppCompatActivity {
    private StoragePermissionHelper mHelper;

    public static boolean hasPermissions() {
        return StoragePermissionHelper.hasPermissions(SynoContextProvider.get());
    }

    public static void checkPermissionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, StoragePermissionActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new StoragePermissionHelper(this);
        mHelper.setOnDenyAction(helper -> finishWithResult(RESULT_CANCELED));
        mHelper.setOnNeverAskAction(() -> finishWithResult(RESULT_CANCELED));
        // After a re-creation the system still delivers the pending request's result.
        if (savedInstanceState == null) {
            mHelper.requestPermission(() -> finishWithResult(RESULT_OK));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A helper re-created with the activity does not know the request; answer from the
        // permissions themselves.
        if (!isFinishing()) {
            finishWithResult(hasPermissions() ? RESULT_OK : RESULT_CANCELED);
        }
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
