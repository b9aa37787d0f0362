package com.zalvono.sylib.passcode.fingerprint;

import android.app.FragmentManager;

public class DummyFingerprintHelper implements FingerprintHelperInterface {
    @Override
    public boolean isSupportFingerprint() {
        return  false;
    }

    /**
     * Returning true means a caller checking this would not try to show a dialog.
     */
    @Override
    public boolean isAlreadyShowFingerprint(FragmentManager fragmentManager) {
        return true;
    }

    @Override
    public void tryToShowFingerprint(FragmentManager fragmentManager) {

    }
}
