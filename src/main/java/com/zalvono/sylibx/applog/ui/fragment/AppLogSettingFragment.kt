/*
 * Shows a settings list built from the fragment's arguments: an optional serializable info
 * argument stored under "arguments" and an optional CustomSection parcel stored under
 * "custom_arguments". SettingViewItem.parse turns both into rows. Adapter callbacks write the
 * toggle straight to SyLog.enabled and swap this screen for the log file list. newInstance is the
 * path that fills the argument bundle.
 */
package com.zalvono.sylibx.applog.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.adapter.AppLogSettingAdapter
import com.zalvono.sylibx.applog.ui.data.CustomSection
import com.zalvono.sylibx.applog.ui.data.SettingViewItem
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.ktx.replaceFragment
import com.zalvono.sylibx.applog.ui.ktx.toBundle
import com.zalvono.sylibx.ui.style.InsetsHelper
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction.Companion.BOTTOM
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction.Companion.HORIZONTAL
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction.Companion.TOP

class AppLogSettingFragment : Fragment() {

    private val mAdapter = AppLogSettingAdapter()

    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: TextView
    private lateinit var mRecyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.applog_fragment_settings, container, false)
        bindView(view)
        initView()
        mAdapter.onEnableLogToggle = ::onEnableChange
        mAdapter.onLogClickListener = ::onClickLogs

        // The safe cast turns a missing value, or one of another type, into null, so the section
        // list falls back to empty.
        val arguments = arguments?.getSerializable("arguments") as? IInfoSectionHolder.Argument
        val sectionData = arguments?.infoList ?: emptyList()

        // The this@ qualifier is needed because the local val named arguments shadows the Fragment
        // property.
        val customArguments = this@AppLogSettingFragment
            .arguments
            ?.getParcelable<CustomSection>("custom_arguments")

        mAdapter.submitList(
            SettingViewItem.parse(
                infoSections = sectionData,
                customSection = customArguments
            )
        )
        return view
    }

    private fun onEnableChange(enabled: Boolean) {
        // Only sets the global flag. Nothing here saves it or refreshes the list.
        SyLog.enabled = enabled
    }

    private fun onClickLogs() {
        // Uses replace rather than add, so the log list takes this screen's place in
        // fragment_container.
        activity.replaceFragment(
            AppLogListFragment.newInstance(),
            R.id.fragment_container
        )
    }

    private fun initView() {
        mToolbar.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        mToolbarTitle.setText(R.string.applog_log_setting)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = mAdapter
    }

    private fun bindView(root: View) {
        mToolbar = root.findViewById(R.id.toolbar)
        InsetsHelper.applyWindowInsets(
            mToolbar,
            direction = TOP or HORIZONTAL
        )

        mToolbarTitle = root.findViewById(R.id.toolbar_title)
        mRecyclerView = root.findViewById(R.id.recyclerView)
        // Turning off clipToPadding once insets apply lets rows scroll under the bottom inset
        // padding instead of being cut off at it.
        InsetsHelper.applyWindowInsets(
            mRecyclerView,
            direction = BOTTOM or HORIZONTAL,
            onApply = {
                mRecyclerView.clipToPadding = false
            }
        )
    }

    companion object {

        /**
         * With both arguments null, no bundle is set, and onCreateView shows an empty section list
         * with no custom section.
         */
        fun newInstance(
            infoArgs: IInfoSectionHolder.Argument?,
            customArgs: CustomSection? = null,
        ) =
            AppLogSettingFragment()
                .apply {
                    // The info argument's bundle becomes the fragment's arguments.
                    infoArgs?.let {
                        arguments = it.toBundle()
                    }
                    customArgs?.let {
                        // When only the custom section is given, a new bundle is created for it;
                        // otherwise it is added to the info argument's bundle.
                        if (arguments == null) {
                            arguments = Bundle()
                        }
                        arguments?.putParcelable("custom_arguments", it)
                    }
                }
    }
}
