/*
 * Runs a numeric passcode screen for one step of a turn-on, turn-off, edit or check flow, with the
 * step chosen by an intent extra. Digits build up in mCurrentPass, and when the maximum length is
 * reached onClickDone acts on mAction. It either opens a new instance of this screen with the next
 * action and the typed code as its confirm value, or compares the input with the stored code
 * decrypted through the key store helper. When the chain was started with a request code, each
 * screen waits for the next one and passes its result back up. In CHECK mode biometrics can also
 * unlock, and leaving without a correct code sets PassCodeObserver to show the passcode again.
 */
package com.zalvono.sylibx.passcode.ui

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalvono.sylib.security.migrate.data.KsRef
import com.zalvono.sylibx.passcode.PassCodeObserver
import com.zalvono.sylibx.passcode.R
import com.zalvono.sylibx.passcode.databinding.PasscodeActivityPasscodeBinding
import com.zalvono.sylibx.passcode.utils.BiometricHelper
import com.zalvono.sylibx.passcode.utils.ConfigProvider
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import com.zalvono.sylibx.passcode.utils.PassCodeUtils
import com.zalvono.sylibx.ui.style.InsetsHelper
import com.zalvono.sylibx.ui.style.InsetsHelper.applyWindowInsets

/**
 * Acts as its own biometric callback, so a successful biometric check arrives in onSuccess. It
 * also handles clicks for every keypad button.
 */
class PassCodeActivity : AppCompatActivity(),
    BiometricHelper.AuthCallback, View.OnClickListener
{
    // Each value is one step of a flow. NONE marks a missing or unrecognised action extra, which
    // makes onCreate finish at once.
    enum class Actions {
        NONE,
        TURN_ON,
        TURN_ON_CONFIRM,
        TURN_OFF,
        EDIT_OLD_PASS_CODE,
        EDIT_NEW_PASS_CODE,
        EDIT_CONFIRM,
        CHECK;

        companion object {
            /**
             * Matches the exact enum name, so null or a lowercase "check" both give NONE.
             */
            fun fromValue(value: String?) = entries.find { it.name == value } ?: NONE
        }
    }

    private lateinit var binding: PasscodeActivityPasscodeBinding

    private lateinit var mBiometricHelper: BiometricHelper
    private lateinit var mHandler: Handler
    // Set only by passCodeCorrect; onPause reads it so a successful CHECK does not ask for the
    // passcode again.
    private var mPassCodeCorrect = false
    private var mAction = Actions.NONE
    private var mCurrentPass = ""
    // The code typed on the previous step, taken from KEY_CONFIRM. It is read only in
    // TURN_ON_CONFIRM and EDIT_CONFIRM.
    private var mConfirm: String? = null
    // Redraws the dots from the current entry length; passCodeWrong posts it after clearing the
    // entry.
    private val clearDotRunnable = Runnable { setDot(mCurrentPass.length) }
    private val updateTitleRunnable = Runnable { updateTitle() }
    override fun onCreate(savedInstanceState: Bundle?) {
        InsetsHelper.enableEdgeToEdge(this)
        super.onCreate(savedInstanceState)
        // Runs before any stored code is read by this screen.
        PassCodeSettings.makeSurePassCodeEncrypted()
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        mBiometricHelper = BiometricHelper(this, this)
        mAction = Actions.fromValue(intent.getStringExtra(KEY_ACTION))
        // Finishing here returns before the layout is inflated, so binding stays uninitialised for
        // this instance.
        if (mAction == Actions.NONE) {
            Log.e(TAG, "Unknown type. Finish activity")
            finish()
            return
        }
        // A confirm step with an empty or absent confirm value cannot compare anything, so it ends
        // immediately.
        if (mAction == Actions.TURN_ON_CONFIRM || mAction == Actions.EDIT_CONFIRM) {
            mConfirm = intent.getStringExtra(KEY_CONFIRM)
            if (TextUtils.isEmpty(mConfirm)) {
                Log.e(TAG, "Confirm pass should not be empty for confirm state")
                finish()
                return
            }
        }
        binding = PasscodeActivityPasscodeBinding.inflate(layoutInflater)
        binding.root.applyWindowInsets(InsetsHelper.Direction.ALL)
        setContentView(binding.root)
        bindButtons()
        // Portrait is forced only when the large-screen resource flag is false.
        if (!resources.getBoolean(R.bool.lib__large_screen)) {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
        updateTitle()
        // Created last; only passCodeWrong posts to it.
        mHandler = Handler(Looper.getMainLooper())
    }

    override fun onDestroy() {
        backPressedCallback.remove()
        super.onDestroy()
    }

    // Enabled from the start, so every back press goes through handleOnBackPressed while this
    // activity is registered.
    private val backPressedCallback: OnBackPressedCallback = object: OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            this@PassCodeActivity.handleOnBackPressed()
        }
    }

    private fun bindButtons() {
        binding.number0.setOnClickListener(this)
        binding.number1.setOnClickListener(this)
        binding.number2.setOnClickListener(this)
        binding.number3.setOnClickListener(this)
        binding.number4.setOnClickListener(this)
        binding.number5.setOnClickListener(this)
        binding.number6.setOnClickListener(this)
        binding.number7.setOnClickListener(this)
        binding.number8.setOnClickListener(this)
        binding.number9.setOnClickListener(this)
        binding.delete.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Delete drops the last digit and does nothing to an empty entry. The early return skips
        // the completion check, because deleting can never reach the maximum length.
        if (view == binding.delete) {
            if (mCurrentPass.isNotEmpty()) {
                mCurrentPass = mCurrentPass.substring(0, mCurrentPass.length - 1)
            }
            setDot(mCurrentPass.length)
            return
        } else {
            // Only these ten buttons and delete have this listener, so view is always one of the
            // keys.
            val map = mapOf(
                binding.number0 to "0",
                binding.number1 to "1",
                binding.number2 to "2",
                binding.number3 to "3",
                binding.number4 to "4",
                binding.number5 to "5",
                binding.number6 to "6",
                binding.number7 to "7",
                binding.number8 to "8",
                binding.number9 to "9")
            mCurrentPass += map[view]
        }
        setDot(mCurrentPass.length)

        // There is no done key; the code is submitted as soon as its length reaches
        // PASSCODE_MAX_LENGTH.
        if (mCurrentPass.length >= PassCodeSettings.PASSCODE_MAX_LENGTH) {
            onClickDone(mCurrentPass)
        }
    }

    fun setDot(count: Int) {
        binding.dotbar.setDot(count)
    }

    override fun onResume() {
        super.onResume()
        // Biometric prompt is tried on every resume, but only in CHECK mode with fingerprint
        // enabled.
        if (mAction == Actions.CHECK && PassCodeSettings.fingerprintEnable) {
            mBiometricHelper.tryToStartAuthenticate()
        }
    }

    private fun updateTitle() {
        // CHECK falls into the else branch and gets the check text.
        val descriptionResId = when (mAction) {
            Actions.TURN_ON -> R.string.passcode_open_passcode
            Actions.TURN_ON_CONFIRM -> R.string.passcode_confirm_passcode
            Actions.TURN_OFF -> R.string.passcode_close_passcode
            Actions.EDIT_OLD_PASS_CODE -> R.string.passcode_enter_old_passcode
            Actions.EDIT_NEW_PASS_CODE -> R.string.passcode_enter_new_passcode
            Actions.EDIT_CONFIRM -> R.string.passcode_confirm_passcode
            else -> R.string.passcode_check_passcode
        }

        binding.textViewDescription.setText(descriptionResId)
        // Resets the colour that passCodeWrong turned red.
        binding.textViewDescription.setTextColor(ContextCompat.getColor(this, R.color.passcode_theme_color))
    }

    private fun handleOnBackPressed() {
        // In CHECK mode back cannot dismiss the screen: the user is sent home and the passcode is
        // set to show again. Other steps just finish without setting a result.
        if (Actions.CHECK == mAction) {
            PassCodeUtils.backToHome(this)
            PassCodeObserver.instance.setShouldShowPassCode(true)
        } else {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Actions.CHECK == mAction && !mPassCodeCorrect) {
            PassCodeObserver.instance.setShouldShowPassCode(true)
        }
    }

    private fun onClickDone(userInputPassCode: String) {
        when (mAction) {
            Actions.TURN_ON -> {
                // The first entry is handed to a confirm screen as its confirm value.
                startActivityWithNextType(Actions.TURN_ON_CONFIRM, userInputPassCode)
            }

            Actions.TURN_ON_CONFIRM -> {
                if (mConfirm == userInputPassCode) {
                    setPassCode(userInputPassCode)
                    PassCodeSettings.passCodeEnable = true
                    setResult(PassCodeSettings.RESULT_PASSCODE_SET)
                    finish()
                } else {
                    passCodeWrong(R.string.passcode_passcode_not_match)
                }
            }

            Actions.TURN_OFF -> {
                val storedPass = getDecryptedPassCode()
                // A stored code that cannot be decrypted (null) is treated as a match, so turning
                // off then succeeds with any input.
                if (storedPass == null || storedPass == userInputPassCode) {
                    PassCodeSettings.passCodeEnable = false
                    finish()
                } else {
                    passCodeWrong(R.string.passcode_passcode_wrong)
                }
            }

            Actions.EDIT_OLD_PASS_CODE -> {
                val storedPass = getDecryptedPassCode()
                if (storedPass == null || storedPass == userInputPassCode) {
                    // The old code is passed as the confirm value, but EDIT_NEW_PASS_CODE never
                    // reads it.
                    startActivityWithNextType(Actions.EDIT_NEW_PASS_CODE, userInputPassCode)
                } else {
                    passCodeWrong(R.string.passcode_passcode_wrong)
                }
            }

            Actions.EDIT_NEW_PASS_CODE -> {
                startActivityWithNextType(Actions.EDIT_CONFIRM, userInputPassCode)
            }

            Actions.EDIT_CONFIRM -> {
                if (mConfirm == userInputPassCode) {
                    setPassCode(userInputPassCode)
                    setResult(PassCodeSettings.RESULT_PASSCODE_UPDATE)
                    finish()
                } else {
                    passCodeWrong(R.string.passcode_passcode_not_match)
                }
            }

            else -> {
                // CHECK path. A null stored code accepts any input and also disables the passcode.
                val storedPass = getDecryptedPassCode()
                if (storedPass == null || storedPass == userInputPassCode ) {
                    if (storedPass == null) {
                        PassCodeSettings.passCodeEnable = false // stored pass code can't be decrypted, turn pass code off
                    }
                    passCodeCorrect()
                } else {
                    passCodeWrong(R.string.passcode_passcode_wrong)
                }
            }
        }
    }

    // Opens the next step through OPEN_ACTION, limited to the configured package. If this screen
    // was started with KEY_REQUEST, the same code is forwarded and this screen stays open to relay
    // the result. For example, TURN_ON with request 5 starts TURN_ON_CONFIRM with 5, and its
    // RESULT_PASSCODE_SET returns here and is passed up. Without a request code the next step
    // replaces this screen.
    private fun startActivityWithNextType(type: Actions, confirmCode: String?) {
        val intent = Intent().apply {
            `package` = PassCodeSettings.getPackageName()
            action = OPEN_ACTION
            putExtra(KEY_ACTION, type.name)
            putExtra(KEY_CONFIRM, confirmCode)
        }
        if (getIntent().hasExtra(KEY_REQUEST)) {
            val request = getIntent().getIntExtra(KEY_REQUEST, 0)
            intent.putExtra(KEY_REQUEST, request)
            startActivityForResult(intent, request)
        } else {
            startActivity(intent)
            finish()
        }
    }

    // A biometric success is handled exactly like a correct typed code.
    override fun onSuccess() {
        passCodeCorrect()
    }

    private fun passCodeCorrect() {
        mPassCodeCorrect = true
        PassCodeObserver.instance.setShouldShowPassCode(false)
        setResult(RESULT_OK)
        // Biometric authentication is stopped before finishing, because a prompt may still be
        // running in CHECK mode.
        mBiometricHelper.stopAuthenticate()
        finish()
    }

    // Shows the error in red, vibrates and clears the entry. The dots keep showing the full entry
    // until the 200 ms redraw, and the normal title returns after 2000 ms.
    private fun passCodeWrong(@StringRes strId: Int) {
        binding.textViewDescription.setText(strId)
        binding.textViewDescription.setTextColor(Color.RED)

        // vibrate
        val vibrator = ContextCompat.getSystemService(this, Vibrator::class.java)
        // Nothing vibrates when the system returns no vibrator.
        vibrator?.vibrate(VibrationEffect.createOneShot(WRONG_PASS_CODE_VIBRATE_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))

        mCurrentPass = ""
        // Removing pending callbacks first means repeated wrong entries restart the delays instead
        // of stacking them.
        mHandler.removeCallbacks(clearDotRunnable)
        mHandler.postDelayed(clearDotRunnable, WRONG_PASS_CODE_VIBRATE_DURATION)

        mHandler.removeCallbacks(updateTitleRunnable)
        mHandler.postDelayed(updateTitleRunnable, WRONG_PASS_CODE_UPDATE_TITLE_DELAY)
    }

    // Returns the plain stored code, or null when decryption fails. Callers treat null as a
    // passcode that cannot be checked.
    private fun getDecryptedPassCode(): String? {
        val cipherBlob = PassCodeSettings.passCode
        val outAutoUpgraded = KsRef.newBoolean()
        val plainPassCode = ConfigProvider.provideKeyStoreHelper(this).decryptAsString(cipherBlob, outAutoUpgraded)
        // The out flag is used only when it was actually set and is true.
        if (plainPassCode != null && outAutoUpgraded.isNull.not() && outAutoUpgraded.get() == true) {
            // store the pass code again when the helper reports it as upgraded
            setPassCode(plainPassCode)
        }
        return plainPassCode
    }

    // Used for new codes, edited codes and upgraded re-stores alike.
    private fun setPassCode(plainPassCode: String) { // always try to store pass code to KS
        val keyStoreHelper = ConfigProvider.provideKeyStoreHelper(this)
        // if encryption fails, encryptAndEncode() returns null and the plaintext pass code is stored instead
        val encoded = keyStoreHelper.encryptAndEncode(plainPassCode)
        PassCodeSettings.passCode = encoded ?: plainPassCode
    }

    // The request code is ignored: any result from the next step, cancel included, is passed up
    // and this screen finishes, so the whole chain unwinds.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // pass result to caller
        setResult(resultCode)
        finish()
    }

    companion object {
        // Keys
        const val KEY_ACTION = "action"
        const val KEY_CONFIRM = "confirm"
        const val KEY_REQUEST = "request"
        const val OPEN_ACTION = "com.zalvono.sylibx.openpasscode"

        private const val TAG = "PassCodeActivity"
        /**
         * In milliseconds; also sets how long the full dots stay before being cleared.
         */
        private const val WRONG_PASS_CODE_VIBRATE_DURATION = 200L
        private const val WRONG_PASS_CODE_UPDATE_TITLE_DELAY = 2000L
    }
}
