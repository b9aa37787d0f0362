/*
 * Hosts the passcode settings screen. onCreate sets up an edge-to-edge window and installs the
 * toolbar as the support action bar. It adds a PassCodePreferenceFragment to the container only
 * when none is already registered under its tag. Results from the passcode-setting activity arrive
 * through onActivityResult, which shows a snackbar and, when biometrics are supported, asks the
 * hosted fragment to offer biometric unlock. The toolbar's up button is sent to the back
 * dispatcher.
 */
package com.zalvono.sylibx.passcode.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.zalvono.sylibx.passcode.R
import com.zalvono.sylibx.passcode.databinding.PasscodeActivityContainerBinding
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import com.zalvono.sylibx.passcode.utils.PassCodeUtils
import com.zalvono.sylibx.ui.style.InsetsHelper
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction
import com.zalvono.sylibx.ui.style.InsetsHelper.applyWindowInsets

class PassCodePreferenceActivity : AppCompatActivity() {

    private lateinit var binding: PasscodeActivityContainerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // enable edge-to-edge display
        InsetsHelper.enableEdgeToEdge(this)

        super.onCreate(savedInstanceState)

        binding = PasscodeActivityContainerBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        with(binding.toolbar) {
            setTitle(R.string.passcode_configure_passcode)
            setSupportActionBar(this)

            // apply action bar insets
            applyWindowInsets(Direction.TOP or Direction.HORIZONTAL)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // The tag check stops a recreated activity, whose fragment manager has already restored
        // the fragment, from stacking a second copy in the container.
        if (!isPassCodePreferenceFragmentExisted()) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, PassCodePreferenceFragment(), PassCodePreferenceFragment.TAG)
                .commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only REQUEST_SET_PASSCODE is handled; any other request code is ignored after the
            // superclass call.
            PassCodeSettings.REQUEST_SET_PASSCODE -> showPassCodeResult(resultCode)
        }
    }

    private fun showPassCodeResult(resultCode: Int) {
        // Any result code other than set or update shows nothing. Both success cases end the same
        // way and differ only in the snackbar text.
        when (resultCode) {
            PassCodeSettings.RESULT_PASSCODE_SET -> {
                showSnackBar(R.string.passcode_toast_passcode_set)
                if (PassCodeUtils.isSupportBiometric()) {
                    // If the container holds another fragment or none, the prompt is skipped.
                    findPassCodePreferenceFragment()?.promoteBiometricUnlock()
                }
            }
            PassCodeSettings.RESULT_PASSCODE_UPDATE -> {
                showSnackBar(R.string.passcode_toast_passcode_updated)
                if (PassCodeUtils.isSupportBiometric()) {
                    findPassCodePreferenceFragment()?.promoteBiometricUnlock()
                }
            }
        }
    }

    private fun isPassCodePreferenceFragmentExisted(): Boolean {
        return supportFragmentManager.findFragmentByTag(PassCodePreferenceFragment.TAG) is PassCodePreferenceFragment
    }

    private fun findPassCodePreferenceFragment(): PassCodePreferenceFragment? {
        // Looks up by container id rather than by tag; the cast yields null when the container
        // holds something else.
        return supportFragmentManager.findFragmentById(R.id.container) as? PassCodePreferenceFragment
    }

    private fun showSnackBar(res: Int) {
        Snackbar.make(binding.container, res, Snackbar.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Returning true marks the up press as consumed, so the superclass does not handle it
            // as well.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
