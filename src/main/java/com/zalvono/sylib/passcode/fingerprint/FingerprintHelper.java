/*
 * Shows a fingerprint unlock dialog on API 23 and later when the device has enrolled fingerprints
 * and a secure keyguard. tryToShowFingerprint checks that support first, then showFingerPrint gets
 * a cipher from FingerprintModule and adds the dialog under a fixed fragment tag.
 * isAlreadyShowFingerprint looks up that same tag to tell whether the dialog is present.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;

import javax.crypto.Cipher;

@TargetApi(23)
public class FingerprintHelper implements FingerprintHelperInterface {
    private final static String TAG = FingerprintHelper.class.getSimpleName();
    private final static String DIALOG_FRAGMENT_TAG = "fingerprint_unlock_dialog";
    private Context mContext;

    public FingerprintHelper(Context context) {
        mContext = context;
    }

    @Override
    public boolean isSupportFingerprint() {
        // Each null check comes before the call on the same manager, so the && chain stops before
        // a null manager is used.
        return FingerprintModule.get(mContext).getFingerprintManager() != null
                && FingerprintModule.get(mContext).getKeyguardManager() != null
                && FingerprintModule.get(mContext).getFingerprintManager().hasEnrolledFingerprints()
                && FingerprintModule.get(mContext).getKeyguardManager().isKeyguardSecure();
    }

    @Override
    public boolean isAlreadyShowFingerprint(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
        // instanceof is false for a null lookup, so having no fragment under the tag gives false.
        return fragment instanceof FingerprintAuthenticationDialogFragment;
    }

    private void showFingerPrint(FragmentManager fragmentManager) {
        Cipher cipher = FingerprintModule.get(mContext).getCipher();
        // The cipher is only checked, not handed to the dialog; a null cipher just logs a warning
        // and shows nothing.
        if (cipher != null) {
            FingerprintAuthenticationDialogFragment fragment
                    = new FingerprintAuthenticationDialogFragment();
            fragment.show(fragmentManager, DIALOG_FRAGMENT_TAG);
        } else {
            Log.w(TAG, " initCipher fail,  use passcode directly");
        }
    }

    @Override
    public void tryToShowFingerprint(FragmentManager fragmentManager) {
        if (isSupportFingerprint()) {
            try {
                showFingerPrint(fragmentManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
