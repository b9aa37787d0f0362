/*
 * Base list screen that, on each resume, splits all trusted certificates into the one in use for
 * the given address and the rest, then hands both lists to the subclass to draw. The address
 * arrives in arguments built by getArg. Taps are forwarded through CallBack to the hosting
 * activity or parent fragment.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager

abstract class AbstractAllCertificateFragment :
    Fragment() {
    private var callBack: CallBack? = null
    protected var userInputAddress: String = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both a missing argument (getArg omits empty addresses) and null arguments yield an empty
        // address.
        userInputAddress = arguments?.getString(ARGS_USER_INPUT_ADDRESS, "") ?: ""
    }

    override fun onResume() {
        super.onResume()
        val storageManager = CertificateStorageManager.getInstance(context)
        val validItem = CertificateStorageManager.getCurrentUsedCertificateItem(userInputAddress)
        val allItems = storageManager.allTrustedCertificateItems

        val usingCertificates = mutableListOf<CertificateItem>()
        val notUsingCertificates = allItems.toMutableList()
        // With an empty address nothing is marked in use. The in-use item is moved only if it
        // appears in the trusted list, so usingCertificates holds zero or one item.
        if ((validItem != null) && (userInputAddress.isNotEmpty())) {
            if (allItems.contains(validItem)) {
                usingCertificates.add(validItem)
                notUsingCertificates.remove(validItem)
            }
        }

        invalidateCertificateList(usingCertificates, notUsingCertificates)
    }

    protected abstract fun invalidateCertificateList(
        usingCertificates: List<CertificateItem>,
        notUsingCertificates: List<CertificateItem>
    )

    protected abstract fun setupHeaderTitle(rootView: View)

    protected abstract fun setupEmpty(rootView: View)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CallBack) {
            callBack = context
        }
        // This is checked after the context, so a parent fragment that implements CallBack wins
        // over the activity.
        val parentFragment = getParentFragment()
        if (parentFragment is CallBack) {
            callBack = parentFragment
        }
    }

    protected fun getCallBack(): CallBack? {
        return callBack
    }

    protected val urlClickListener: View.OnClickListener = View.OnClickListener { v ->
        val i = Intent(
            Intent.ACTION_VIEW, Uri.parse("https://support.example/tutorial/Network/How_to_enable_HTTPS_and_create_a_certificate_signing_request")
        )
        // Any exception from starting the view intent, such as no app being able to handle it, is
        // swallowed.
        try {
            v.context.startActivity(i)
        } catch (_: Exception) {
        }
    }

    interface CallBack {
        fun onShowCertificateInfo(certificateItem: CertificateItem, canRemove: Boolean)
    }

    companion object {
        private const val ARGS_USER_INPUT_ADDRESS = "args_user_input_address"

        fun getArg(userInputAddress: String?): Bundle {
            return Bundle().apply {
                if (!TextUtils.isEmpty(userInputAddress)) {
                    putString(ARGS_USER_INPUT_ADDRESS, userInputAddress)
                }
            }
        }
    }
}
