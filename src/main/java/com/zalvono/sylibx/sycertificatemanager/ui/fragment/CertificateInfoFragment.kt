/*
 * Gives AbstractCertificateInfoFragment a public way to be created with one certificate, packing
 * it and the removal flag into arguments through getArg.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.fragment

import com.zalvono.sylibx.sycertificatemanager.CertificateItem

/**
 * Shows the details of one certificate, with a Remove button when it may be removed.
 */
class CertificateInfoFragment : AbstractCertificateInfoFragment() {

    companion object {
        /**
         * A null item gives a fragment without arguments, which shows blank fields.
         */
        @JvmStatic
        fun newInstance(certificateItem: CertificateItem?, canRemove: Boolean): CertificateInfoFragment {
            return CertificateInfoFragment().apply {
                if (certificateItem != null) {
                    // With a null item, canRemove is not stored either.
                    arguments = AbstractCertificateInfoFragment.getArg(certificateItem, canRemove)
                }
            }
        }
    }
}
