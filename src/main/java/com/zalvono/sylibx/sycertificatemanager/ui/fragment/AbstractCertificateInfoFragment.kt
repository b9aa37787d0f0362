/*
 * Base detail screen that reads one certificate and a removal flag from its arguments and shows
 * the authority, expiry and both fingerprints in a fixed layout. When removal is allowed, Remove
 * looks the item up again in storage by sha256 and address, deletes it, then pops the back stack
 * to return to the list.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.sycertificatemanager.core.R
import com.zalvono.sylibx.sycertificatemanager.util.TimeUtil

abstract class AbstractCertificateInfoFragment :
    Fragment() {
    private lateinit var mCertificateStorageManager: CertificateStorageManager

    protected var certificateItem: CertificateItem? = null
        private set
    private var canRemove = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        mCertificateStorageManager = CertificateStorageManager.getInstance(context)
        // Without arguments the item stays null, canRemove stays false, and retain-instance is not
        // set.
        val args = getArguments() ?: return
        val certBundle = args.getBundle(ARGS_CERTIFICATE_ITEM)
        if (certBundle != null) {
            certificateItem = CertificateItem.fromBundle(certBundle)
        }
        canRemove = args.getBoolean(ARGS_CAN_REMOVE, false)
        setRetainInstance(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_certificate_info, container, false)
    }

    /**
     * A null item leaves every field blank; expiry is formatted through TimeUtil only when it is
     * present.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<View>(R.id.authority) as TextView).text = certificateItem?.authority
        (view.findViewById<View>(R.id.expire_at) as TextView).text =
            if (certificateItem?.expireAt != null) TimeUtil.getExpireDateTime(certificateItem?.expireAt) else ""
        (view.findViewById<View>(R.id.sha256) as TextView).text = certificateItem?.sha256
        (view.findViewById<View>(R.id.sha1) as TextView).text = certificateItem?.sha1
        if (canRemove) {
            view.findViewById<View>(R.id.remove).visibility = View.VISIBLE
            view.findViewById<View>(R.id.remove).setOnClickListener { v: View? ->
                removeCertificate()
                // The back stack pops even when nothing was deleted.
                this.getActivity()?.getSupportFragmentManager()?.popBackStack()
            }
        } else {
            view.findViewById<View>(R.id.remove).visibility = View.GONE
        }
    }

    protected fun removeCertificate() {
        // Deletion uses the stored record rather than the argument copy; if there is no stored
        // match, nothing is deleted.
        val item = mCertificateStorageManager.getTrustedCertificateItem(
            certificateItem?.sha256, certificateItem?.userInputAddress
        ) ?: return
        mCertificateStorageManager.deleteTrustedCertificate(item)
    }

    companion object {
        const val ARGS_CERTIFICATE_ITEM: String = "args_certificate_item"
        const val ARGS_CAN_REMOVE: String = "args_can_remove"

        /**
         * The item travels as a nested bundle under ARGS_CERTIFICATE_ITEM, the same key the
         * activity reads for single-certificate launches.
         */
        fun getArg(item: CertificateItem, canRemove: Boolean): Bundle {
            return Bundle().apply {
                putBundle(
                    ARGS_CERTIFICATE_ITEM,
                    item.toBundle(),
                )
                putBoolean(ARGS_CAN_REMOVE, canRemove)
            }
        }
    }
}
