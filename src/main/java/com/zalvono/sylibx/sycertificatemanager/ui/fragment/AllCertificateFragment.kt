/*
 * Shows the device's certificates in two lists, one for certificates in use and one for those not
 * in use, each with its own RecyclerView and adapter, plus a toolbar, header text and an
 * empty-state view. onViewCreated builds both lists and routes each tap to the base class
 * callback, which is told which list the item came from. invalidateCertificateList is called later
 * with the two lists; it switches sections and the empty view on or off and passes the items to
 * the adapters. It does nothing until onViewCreated has made the adapters. Header and empty-state
 * text can be filled in by an optional plugin.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.R
import com.zalvono.sylibx.sycertificatemanager.plugins.PluginManager
import com.zalvono.sylibx.sycertificatemanager.ui.DividerItemDecoration
import com.zalvono.sylibx.sycertificatemanager.ui.adapter.AllCertificateAdapter
import com.zalvono.sylibx.sycertificatemanager.util.ThemeUtil
import com.zalvono.sylibx.ui.style.InsetsHelper

class AllCertificateFragment : AbstractAllCertificateFragment() {
    /**
     * Both adapters stay null until onViewCreated, so invalidateCertificateList drops any call
     * made before then.
     */
    private var mUsingCertificateAdapter: AllCertificateAdapter? = null
    private var mNotUsingCertificateAdapter: AllCertificateAdapter? = null

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_all_certificate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's navigation icon goes through the activity's back dispatcher, so any back
        // callbacks registered there still run.
        toolbar.setNavigationOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        ThemeUtil.setToolbarTint(toolbar)
        setupHeaderTitle(view)
        setupEmpty(view)

        val usingCertificatesList = view.findViewById<RecyclerView>(R.id.using_certificates)
        usingCertificatesList.addItemDecoration(DividerItemDecoration(view.context, R.drawable.divider))
        usingCertificatesList.layoutManager = LinearLayoutManager(context)
        // Null items are skipped.
        mUsingCertificateAdapter = AllCertificateAdapter { item: CertificateItem? ->
            item?.let {
                // The flag passed here is false, while the trusted list passes true; the two click
                // handlers differ only in this flag.
                getCallBack()?.onShowCertificateInfo(item, false)
            }
        }
        usingCertificatesList.adapter = mUsingCertificateAdapter

        val trustedCertificatesList = view.findViewById<RecyclerView>(R.id.trusted_certificates)
        trustedCertificatesList.addItemDecoration(DividerItemDecoration(view.context, R.drawable.divider))
        trustedCertificatesList.layoutManager = LinearLayoutManager(context)
        mNotUsingCertificateAdapter = AllCertificateAdapter { item: CertificateItem? ->
            item?.let {
                getCallBack()?.onShowCertificateInfo(item, true)
            }
        }
        trustedCertificatesList.adapter = mNotUsingCertificateAdapter
        with(InsetsHelper) {
            // The callback gives the trusted list, the lower of the two, bottom padding equal to
            // the bottom inset and turns off clip-to-padding, so its last rows can scroll clear of
            // that area instead of being cut off.
            view.applyWindowInsets(InsetsHelper.Direction.TOP or InsetsHelper.Direction.HORIZONTAL) { insets: Insets ->
                trustedCertificatesList.setPadding(trustedCertificatesList.getPaddingLeft(), trustedCertificatesList.getPaddingTop(), trustedCertificatesList.getPaddingRight(), insets.bottom)
                trustedCertificatesList.setClipToPadding(false)
            }
        }
    }

    override fun setupHeaderTitle(rootView: View) {
        val headerTextView = rootView.findViewById<TextView>(R.id.content_info)
        val learnMoreTextView = rootView.findViewById<TextView>(R.id.link)
        // The header link and the empty view's learn-more text both use urlClickListener from the
        // base class.
        learnMoreTextView.setOnClickListener(urlClickListener)

        // With no plugin set the call is skipped, and both views keep whatever text the layout
        // gives them.
        PluginManager.customMessagePlugin?.onSetupAllCertListContentMessage(headerTextView, learnMoreTextView)
    }

    override fun setupEmpty(rootView: View) {
        val emptyLearnMoreTextView = rootView.findViewById<TextView>(R.id.learn_more)
        emptyLearnMoreTextView.setOnClickListener(urlClickListener)

        PluginManager.customMessagePlugin?.onSetupAllCertListEmptyLearnMore(emptyLearnMoreTextView)
    }

    override fun invalidateCertificateList(usingCertificates: List<CertificateItem>, notUsingCertificates: List<CertificateItem>) {
        // The view is null before onCreateView and after the view is destroyed; the update is then
        // dropped.
        val view = view ?: return

        // Example: with no in-use items and three not-in-use items, showView is true, so the
        // content is shown, the in-use section is hidden and the trusted section is shown.
        val showView = !(usingCertificates.isEmpty() && notUsingCertificates.isEmpty())
        val usingCertificatesView = view.findViewById<View>(R.id.using_certificates_layout)
        val trustedCertificatesView = view.findViewById<View>(R.id.trusted_certificates_layout)
        val contentView = view.findViewById<View>(R.id.content_layout)
        val emptyView = view.findViewById<View>(R.id.empty_view)
        // If a view or adapter is missing, the method returns before any visibility changes or
        // items reach the adapters.
        if (mUsingCertificateAdapter == null || mNotUsingCertificateAdapter == null || trustedCertificatesView == null || usingCertificatesView == null || emptyView == null) {
            return
        }
        emptyView.visibility = if (showView) View.GONE else View.VISIBLE
        contentView.visibility = if (showView) View.VISIBLE else View.GONE
        usingCertificatesView.visibility = if (usingCertificates.isEmpty()) View.GONE else View.VISIBLE
        trustedCertificatesView.visibility = if (notUsingCertificates.isEmpty()) View.GONE else View.VISIBLE

        mUsingCertificateAdapter?.addAll(usingCertificates)
        mNotUsingCertificateAdapter?.addAll(notUsingCertificates)
    }

    companion object {
        /**
         * Puts the address into the fragment's arguments through the base class, so the value is
         * restored when the system recreates the fragment.
         */
        fun newInstance(userInputAddress: String?): AllCertificateFragment {
            return AllCertificateFragment().apply {
                arguments = AbstractAllCertificateFragment.getArg(userInputAddress)
            }
        }
    }
}
