/*
 * Hosts the certificate screens in one container, showing either one certificate's details or the
 * full list at launch. Subclasses supply both fragments and the address. The list fragment calls
 * back through CallBack to open details on top of the list with a back-stack entry, so Back
 * returns to the list.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.core.R
import com.zalvono.sylibx.sycertificatemanager.ui.fragment.AbstractAllCertificateFragment
import com.zalvono.sylibx.sycertificatemanager.ui.fragment.AbstractCertificateInfoFragment

abstract class BaseAbstractCertificateManageActivity : FragmentActivity(),
    AbstractAllCertificateFragment.CallBack {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so that a theme set by a subclass applies to the inflated
        // layout.
        initTheme()
        setContentView(R.layout.activity_manage_certificate)
        val bundle = intent.extras
        // When this launch flag is true, details open directly without a back-stack entry. A
        // missing nested item bundle is replaced by an empty Bundle.
        if ((bundle != null) && (bundle.getBoolean(SHOW_SINGLE_CERTIFICATE_INFO))) {
            showCertificateInfoFragment(
                CertificateItem.fromBundle(
                    bundle.getBundle(AbstractCertificateInfoFragment.ARGS_CERTIFICATE_ITEM)
                        ?: Bundle()),
                bundle.getBoolean(AbstractCertificateInfoFragment.ARGS_CAN_REMOVE, false),
                false)
        } else {
            showAllCertificateFragment()
        }
    }

    protected open fun initTheme() {
        // Override to setup the theme context
    }

    override fun onShowCertificateInfo(certificateItem: CertificateItem, canRemove: Boolean) {
        // Taps on items whose userInputAddress is null or empty are ignored.
        if (!certificateItem.userInputAddress.isNullOrEmpty()) {
            showCertificateInfoFragment(certificateItem, canRemove, true)
        }
    }

    private fun showAllCertificateFragment() {
        supportFragmentManager.beginTransaction().replace(R.id.container, provideAllCertificateFragment(getUserInputAddress())).commitAllowingStateLoss()
    }

    private fun showCertificateInfoFragment(
        certificateItem: CertificateItem, canRemove: Boolean, addToBackstack: Boolean
    ) {
        val fragment = provideCertificateInfoFragment(certificateItem, canRemove)
        val tr = supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
        if (addToBackstack) {
            tr.setCustomAnimations(
                R.anim.slide_in_right_sa,
                R.anim.slide_out_left_sa,
                R.anim.slide_in_left_sa,
                R.anim.slide_out_right_sa
            ).addToBackStack(null)
        }
        // Commits even if the activity state has already been saved.
        tr.commitAllowingStateLoss()
    }

    abstract fun provideAllCertificateFragment(userInputAddress: String): AbstractAllCertificateFragment

    abstract fun provideCertificateInfoFragment(
        certificateItem: CertificateItem?, canRemove: Boolean
    ): AbstractCertificateInfoFragment

    abstract fun getUserInputAddress(): String

    companion object {
        const val SHOW_SINGLE_CERTIFICATE_INFO: String =
            "show_single_certificate_info"
    }
}
