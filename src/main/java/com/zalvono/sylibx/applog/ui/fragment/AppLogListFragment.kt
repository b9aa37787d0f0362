/*
 * Lists the app's log files, lets the user check some of them, and opens the checked files in a
 * content viewer. onCreateView inflates the layout, binds the views and applies window insets,
 * then wires up the toolbar, list and footer button and loads the file list. Only after that does
 * it attach the adapter's selection callback. Each selection change redraws the footer button's
 * label, enabled state and opacity from the checked items, and a tap on the button passes their
 * file names on.
 */
package com.zalvono.sylibx.applog.ui.fragment

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.core.strategy.SyLogFileStrategy
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.adapter.AppLogFileAdapter
import com.zalvono.sylibx.applog.ui.data.LogFileItem
import com.zalvono.sylibx.applog.ui.ktx.addFragment
import com.zalvono.sylibx.ui.style.InsetsHelper
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction.Companion.BOTTOM
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction.Companion.HORIZONTAL
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction.Companion.TOP

class AppLogListFragment : Fragment() {

    /**
     * Created with the fragment instance rather than with its view, so the same adapter is reused
     * if the view is created again, and initView submits a fresh list to it.
     */
    private val mAdapter = AppLogFileAdapter()

    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTextBtnView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.applog_fragment_loglist, container, false)
        bindView(view)
        initView()
        // The callback is attached after initView has already submitted the list.
        mAdapter.onSelectListener = ::onSelectChanged
        return view
    }

    /**
     * Returns true for every item id, including ids other than the two it acts on.
     */
    private fun onMenuItemClicked(menuItem: MenuItem): Boolean {

        when (menuItem.itemId) {
            R.id.menu_select_all -> mAdapter.checkAll(true)
            R.id.menu_deselect_all -> mAdapter.checkAll(false)
        }

        return true
    }

    /**
     * The viewer gets the names of the files checked at tap time and is added to
     * fragment_container on top of this screen, not in its place.
     */
    private fun onViewLogClicked() {

        activity.addFragment(
            AppLogViewContentFragment.newInstance(mAdapter.getSelectedFileNames()),
            R.id.fragment_container
        )
    }

    /**
     * First resets the button to the plain label, disabled and dimmed to 0.4. Only a non-empty
     * selection re-enables it, restores full opacity and appends the count and total size. For
     * example, two files of 1,000 and 2,500 bytes give the label followed by " (2) - " and 3,500
     * bytes in readable units.
     */
    private fun onSelectChanged(checkedItems: List<LogFileItem>) {

        mTextBtnView.setText(R.string.applog_str_view)
        mTextBtnView.isEnabled = checkedItems.isNotEmpty()
        mTextBtnView.alpha = 0.4f

        if (checkedItems.isNotEmpty()) {

            val totalSize = checkedItems.sumOf {
                it.fileSize
            }

            val sizeInText = Formatter.formatFileSize(context, totalSize)

            mTextBtnView.text =
                getString(R.string.applog_str_view) + " (${checkedItems.size}) - $sizeInText"

            mTextBtnView.alpha = 1f
        }
    }

    private fun initView() {

        mToolbar.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        mToolbar.inflateMenu(R.menu.applog_menu_log_list)
        mToolbar.setOnMenuItemClickListener(::onMenuItemClicked)
        mToolbarTitle.setText(R.string.applog_str_logs)

        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = mAdapter

        mTextBtnView.setOnClickListener {
            onViewLogClicked()
        }

        // Takes the files SyLog reports, orders them with SyLogFileStrategy.sortFiles (both flags
        // false), and wraps each one as a LogFileItem for the adapter.
        val fileList = SyLog.listLogFiles()
            .run {
                SyLogFileStrategy.sortFiles(this, false, false)
            }
            .run {
                LogFileItem.fromList(this)
            }

        mAdapter.submitList(fileList)
    }

    /**
     * Must run before initView, because initView uses the lateinit views assigned here.
     */
    private fun bindView(root: View) {
        mToolbar = root.findViewById(R.id.toolbar)
        InsetsHelper.applyWindowInsets(
            mToolbar,
            direction = TOP or HORIZONTAL
        )
        mToolbarTitle = root.findViewById(R.id.toolbar_title)
        mRecyclerView = root.findViewById(R.id.recyclerView)
        InsetsHelper.applyWindowInsets(
            mRecyclerView,
            direction = HORIZONTAL
        )
        mTextBtnView = root.findViewById(R.id.btn_view_log)
        // The footer holding the button takes the bottom inset, so the button stays clear of the
        // system bar.
        val mTextBtContainerView = root.findViewById<View>(R.id.footer)
        InsetsHelper.applyWindowInsets(
            mTextBtContainerView,
            direction = BOTTOM or HORIZONTAL
        )
    }

    companion object {

        fun newInstance() = AppLogListFragment()
    }
}
