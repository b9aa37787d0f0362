/*
 * A four-digit passcode screen that runs one step of a multi-step flow, chosen by the "type"
 * extra: turning the passcode on, turning it off, changing it, or checking it. Digits collect in
 * mText, and the fourth digit calls onClickDone. That step either compares the entry with the
 * stored keystore-encrypted passcode or with the value passed from the previous step, or it starts
 * the next step as a new activity and finishes this one. In check mode, success clears the
 * application's show-passcode flag and returns RESULT_OK, and a fingerprint match takes the same
 * path.
 */
package com.zalvono.sylib.passcode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalvono.sylib.passcode.fingerprint.DummyFingerprintHelper;
import com.zalvono.sylib.passcode.fingerprint.FingerprintAuthenticationDialogFragment;
import com.zalvono.sylib.passcode.fingerprint.FingerprintHelper;
import com.zalvono.sylib.passcode.fingerprint.FingerprintHelperInterface;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.migrate.data.KsRef;

public class PasscodeActivity extends ToolbarActivity implements FingerprintAuthenticationDialogFragment.Callback {

    private static final String TAG = PasscodeActivity.class.getSimpleName();

    public static final String KEY_TYPE = "type";
    public static final String KEY_CONFIRM = "confirm";

    public static final String ACTION = "com.zalvono.sylib.openpasscode";
    public static final int TYPE_TURN_ON = 1; // input passcode for turning on passcode
    public static final int TYPE_TURN_ON_CONFIRM = 2; // re-input passcode for confirm
    public static final int TYPE_TURN_OFF = 3; // input passcode for turning off
    public static final int TYPE_EDIT_OLD_PASSCODE = 4; // input old passcode before changing
    public static final int TYPE_EDIT_NEW_PASSCODE = 5; // input new passcode to change
    public static final int TYPE_EDIT_CONFIRM = 6; // re-input new passcode before changing
    public static final int TYPE_CHECK = 7; // input passcode

    private TextView mTextViewDescription;
    private DotBar mDotbar;
    /**
     * Stays 0 when the intent has no type extra, and onCreate then finishes without building the
     * screen.
     */
    private int mType = 0;
    /**
     * Passcode typed in the previous step, read only for the two confirm types. onCreate
     * guarantees it is non-empty before any comparison.
     */
    private String mConfirm = null;
    /**
     * Read in onPause so that leaving a check screen without success re-arms the passcode for the
     * next resumed activity.
     */
    private boolean mPasscodeCorrect = false;

    /**
     * Digits entered so far, between zero and four characters.
     */
    private String mText = "";
    /**
     * Used with updateTitleRunnable to restore the normal prompt two seconds after a wrong entry.
     */
    Handler mHandler = new Handler();
    Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            updateTitle();
        }
    };

    private FingerprintHelperInterface mFingerprintHelperInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure the stored passcode is encrypted.
        PasscodeCommon.makeSurePasscodeEncrypted(this);

        // Fingerprint is handled only on API 23 and later, so older releases get the dummy helper
        // and later calls need no version check.
        if (Build.VERSION.SDK_INT >= 23) {
            mFingerprintHelperInterface = new FingerprintHelper(this);
        } else {
            mFingerprintHelperInterface = new DummyFingerprintHelper();
        }

        mType = getIntent().getIntExtra(KEY_TYPE, 0);
        if (mType == 0) {
            Log.e(TAG, " unknow type. Finish activity");
            finish();
        } else {
            // The confirm steps cannot work without the earlier entry. Returning here skips the
            // layout, so mConfirm is never null when onClickDone compares it.
            if (mType == TYPE_TURN_ON_CONFIRM || mType == TYPE_EDIT_CONFIRM) {
                mConfirm = getIntent().getStringExtra(KEY_CONFIRM);
                if (TextUtils.isEmpty(mConfirm)) {
                    Log.e(TAG, " mType:" + mType + " with empty string ");
                    finish();
                    return;
                }
            }

            setContentView(R.layout.activity_passcode);

            // Only screens not flagged as large are locked to portrait.
            boolean isLargeScreen = getResources().getBoolean(R.bool.lib__large_screen);
            if (!isLargeScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            mTextViewDescription = (TextView) findViewById(R.id.textView_description);
            updateTitle();

            mDotbar = (DotBar) findViewById(R.id.dotbar);

            // The fingerprint dialog is offered only when checking, only if the device supports it
            // and the user enabled it, and only if it is not already showing, so a recreated
            // activity does not stack a second dialog.
            if (mFingerprintHelperInterface.isSupportFingerprint()
                    && mType == PasscodeActivity.TYPE_CHECK
                    && !mFingerprintHelperInterface.isAlreadyShowFingerprint(getFragmentManager())
                    && PasscodeCommon.getFingerprintEnable(this)) {
                mFingerprintHelperInterface.tryToShowFingerprint(getFragmentManager());
            }
        }
    }

    /**
     * Presses are ignored once four digits exist, and a view id that is not one of the ten digit
     * keys adds nothing. When the fourth digit arrives, onClickDone runs at once: it either
     * finishes the activity or, on a wrong entry, clears mText back to empty.
     */
    public void onClickNumber(View view) {
        if (mText.length() < 4) {
            if (view.getId() == R.id.number0) {
                mText += "0";
            } else if (view.getId() == R.id.number1) {
                mText += "1";
            } else if (view.getId() == R.id.number2) {
                mText += "2";
            } else if (view.getId() == R.id.number3) {
                mText += "3";
            } else if (view.getId() == R.id.number4) {
                mText += "4";
            } else if (view.getId() == R.id.number5) {
                mText += "5";
            } else if (view.getId() == R.id.number6) {
                mText += "6";
            } else if (view.getId() == R.id.number7) {
                mText += "7";
            } else if (view.getId() == R.id.number8) {
                mText += "8";
            } else if (view.getId() == R.id.number9) {
                mText += "9";
            }

            if (mText.length() > 0) {
                mDotbar.setDot(mText.length());
            }

            if (mText.length() >= 4) {
                onClickDone(mText);
            }
        }
    }

    /**
     * On an empty entry nothing is removed, but the dot bar is still redrawn with zero dots.
     */
    public void onClickDelete(View view) {
        // remove the last digit
        if (mText.length() > 0) {
            mText = mText.substring(0, mText.length() - 1);
        }

        mDotbar.setDot(mText.length());
    }

    /**
     * Maps the current type to its prompt and also resets the text colour, which undoes the red
     * set by passcodeWrong. An unknown type falls back to the turn-on prompt.
     */
    private void updateTitle() {

        int description_id = R.string.str_open_passcode;

        switch (mType) {
            case TYPE_TURN_ON:
                description_id = R.string.str_open_passcode;
                break;
            case TYPE_TURN_ON_CONFIRM:
                description_id = R.string.str_confirm_passcode;
                break;
            case TYPE_TURN_OFF:
                description_id = R.string.str_close_passcode;
                break;
            case TYPE_EDIT_OLD_PASSCODE:
                description_id = R.string.str_enter_old_passcode;
                break;
            case TYPE_EDIT_NEW_PASSCODE:
                description_id = R.string.str_enter_new_passcode;
                break;
            case TYPE_EDIT_CONFIRM:
                description_id = R.string.str_confirm_passcode;
                break;
            case TYPE_CHECK:
                description_id = R.string.str_check_passcode;
                break;
        }

        mTextViewDescription.setText(description_id);
        mTextViewDescription.setTextColor(getResources().getColor(R.color.passcode_theme_color));
    }

    @Override
    public void onBackPressed() {
        switch (mType) {
            case TYPE_TURN_ON:
            case TYPE_TURN_ON_CONFIRM:
                this.finish();
                break;
            case TYPE_TURN_OFF:
                this.finish();
                break;
            case TYPE_EDIT_OLD_PASSCODE:
            case TYPE_EDIT_NEW_PASSCODE:
            case TYPE_EDIT_CONFIRM:
                this.finish();
                break;
            // In check mode the screen is not finished. The user is sent home, and the flag makes
            // the passcode appear again when the app next resumes.
            case TYPE_CHECK:
                PasscodeCommon.backToHome(this);
                PasscodeApplication.getInstance().setShouldShowPasscode(true);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        switch (mType) {
            case TYPE_CHECK:
                // Any pause before success, such as pressing home, sets the flag so the next
                // resumed activity shows the passcode again.
                if (!mPasscodeCorrect) {
                    PasscodeApplication.getInstance().setShouldShowPasscode(true);
                }
                break;
        }
    }

    @Override
    public void onAuthenticated() {
        // Fingerprint authentication succeeded.
        passcodeCorrect();
    }

    /**
     * Returns true when the entry was wrong and the screen stays open for another try, and false
     * otherwise.
     */
    private boolean onClickDone(String passcode) {
        switch (mType) {
            // For example, entering 1234 starts the confirm step with KEY_CONFIRM "1234" and
            // closes this screen. Nothing is stored yet.
            case TYPE_TURN_ON:
                Intent turnon = new Intent();
                turnon.setPackage(PasscodeCommon.PACKAGE_NAME);
                turnon.setAction(ACTION);
                turnon.putExtra(KEY_TYPE, TYPE_TURN_ON_CONFIRM);
                turnon.putExtra(KEY_CONFIRM, passcode);
                startActivity(turnon);
                finish();

                break;
            case TYPE_TURN_ON_CONFIRM:
                // The passcode is stored and enabled only when both entries match, and the
                // broadcast tells listeners in the package that the enabled state changed.
                if (mConfirm.equals(passcode)) {
                    PasscodeCommon.setPasscodeEnable(this, true);
                    setPasscode(passcode);
                    sendPasscodeEnableChangeBroadcast();
                    finish();
                } else {
                    passcodeWrong(R.string.str_passcode_not_match);
                    return true;
                }

                break;
            case TYPE_TURN_OFF:
                String passcode_origin = getPasscode();
                // When getPasscode returns null, any four digits pass this check.
                if (passcode_origin != null && !passcode_origin.equals(passcode)) {
                    passcodeWrong(R.string.str_passcode_wrong);
                    return true;
                } else { //true or passcode null
                    PasscodeCommon.setPasscodeEnable(this, false);
                    sendPasscodeEnableChangeBroadcast();
                    finish();
                }

                break;
            case TYPE_EDIT_OLD_PASSCODE:
                String passcode_origin1 = getPasscode();
                if (passcode_origin1 != null && !passcode_origin1.equals(passcode)) {
                    passcodeWrong(R.string.str_passcode_wrong);
                    return true;
                } else { //true or passcode null
                    // No KEY_CONFIRM is sent because the new-passcode step does not compare
                    // anything.
                    Intent changeTurnon = new Intent();
                    changeTurnon.setPackage(PasscodeCommon.PACKAGE_NAME);
                    changeTurnon.setAction(ACTION);
                    changeTurnon.putExtra(KEY_TYPE, TYPE_EDIT_NEW_PASSCODE);
                    startActivity(changeTurnon);
                    finish();
                }

                break;
            case TYPE_EDIT_NEW_PASSCODE:
                Intent turnonConfirm = new Intent();
                turnonConfirm.setPackage(PasscodeCommon.PACKAGE_NAME);
                turnonConfirm.setAction(ACTION);
                turnonConfirm.putExtra(KEY_TYPE, TYPE_EDIT_CONFIRM);
                turnonConfirm.putExtra(KEY_CONFIRM, passcode);
                startActivity(turnonConfirm);
                finish();

                break;
            case TYPE_EDIT_CONFIRM:
                // Only the stored passcode changes here. The enabled flag is left alone and no
                // broadcast is sent.
                if (mConfirm.equals(passcode)) {
                    setPasscode(passcode);
                    finish();
                } else {
                    passcodeWrong(R.string.str_passcode_not_match);
                    return true;
                }

                break;
            case TYPE_CHECK:
                String passcode_origin2 = getPasscode();
                if (passcode_origin2 != null && !passcode_origin2.equals(passcode)) {
                    passcodeWrong(R.string.str_passcode_wrong);
                    return true;
                } else { //true or passcode null
                    // With no readable stored passcode, check mode turns the feature off and
                    // announces it before accepting the entry.
                    if (passcode_origin2 == null) {
                        PasscodeCommon.setPasscodeEnable(this, false);
                        sendPasscodeEnableChangeBroadcast();
                    }
                    passcodeCorrect();
                }

                break;
        }
        return false;
    }

    /**
     * The flag is set before finish so that the onPause triggered by finishing does not re-arm the
     * passcode.
     */
    private void passcodeCorrect() {
        mPasscodeCorrect = true;
        PasscodeApplication.getInstance().setShouldShowPasscode(false);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows the error in red, vibrates for 300 ms, clears the entry, and restores the prompt after
     * 2000 ms. Removing the pending runnable first means repeated wrong entries restart the
     * two-second window instead of restoring early.
     */
    private void passcodeWrong(int id) {
        mTextViewDescription.setText(id);
        mTextViewDescription.setTextColor(Color.RED);
        ((Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(300);
        mText = "";
        mDotbar.setDot(mText.length());
        mHandler.removeCallbacks(updateTitleRunnable);
        mHandler.postDelayed(updateTitleRunnable, 2000);
    }

    private void sendPasscodeEnableChangeBroadcast() {
        Intent intent = new Intent();
        intent.setPackage(PasscodeCommon.PACKAGE_NAME);
        intent.setAction("com.zalvono.sylib.UPDATE_PASSCODE_ENABLE");
        this.sendBroadcast(intent);
    }

    /**
     * Reads the "passcode" preference (empty if unset) and decrypts it. When the keystore helper
     * reports that migration is needed, the plain value is saved again through setPasscode so it
     * is re-encrypted in the current form. Returns whatever the decryption gives, including null.
     */
    @Nullable
    private String getPasscode() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String encrypted_passcode = settings.getString("passcode", "");
        KsRef<Boolean> needMigrate = KsRef.newBoolean();
        String passcode = KeyStoreHelper.get(this).decryptAsString(encrypted_passcode, needMigrate);

        if (passcode != null && !needMigrate.isNull() && Boolean.TRUE.equals(needMigrate.get())) {
            setPasscode(passcode);
        }

        return passcode;
    }

    /**
     * If encryption returns null, the plain text is stored instead. apply writes the preference
     * asynchronously.
     */
    private void setPasscode(@NonNull String plain_text) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String encrypted_passcode = KeyStoreHelper.get(this).encryptAndEncode(plain_text);
        String passcodeToStore = (encrypted_passcode == null) ? plain_text : encrypted_passcode;

        settings.edit().putString("passcode", passcodeToStore).apply();
    }
}
