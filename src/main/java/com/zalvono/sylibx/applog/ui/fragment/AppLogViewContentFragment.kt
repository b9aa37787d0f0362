/*
 * Shows the merged content of a set of log files. newInstance stores the file paths in the
 * arguments. Each onCreateView binds the views, reloads those paths, stops any running
 * MergeLogfileTask and starts a new one with the hosting activity's info sections. The task
 * reports back through onProgress, which updates the progress text and bar, and onFinished, which
 * hides the progress area, keeps the merged file for sharing and shows the preview lines.
 * onDestroyView stops the task.
 */
package com.zalvono.sylibx.applog.ui.fragment

import android.os.Bundle
import android.text.format.Formatter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.adapter.AppLogTextLineAdapter
import com.zalvono.sylibx.applog.ui.data.InfoSection
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.task.MergeLogfileTask
import com.zalvono.sylibx.ui.style.InsetsHelper
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction
import com.zalvono.sylibx.ui.style.InsetsHelper.applyWindowInsets
import java.io.File
import java.util.Locale

/**
 * A fragment displays the log content of the given input log file
 */
class AppLogViewContentFragment : Fragment(), MergeLogfileTask.Callbacks {

    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: TextView
    private lateinit var mProgressContainer: LinearLayout
    private lateinit var mProgressText: TextView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTextBtnShare: TextView
    /**
     * Created once per fragment instance, so it outlives the view and is reattached to each new
     * RecyclerView in initView.
     */
    private val mAdapter = AppLogTextLineAdapter()
    /**
     * Stays null until onFinished delivers a file; while null, tapping share does nothing.
     */
    private var mMergedFile: File? = null
    private var mMergeFileTask: MergeLogfileTask? = null
    private val mFileNameList = arrayListOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.applog_fragment_viewlog, container, false)
        bindView(view)
        initView()

        // start merging file
        (arguments ?: Bundle()).getStringArrayList(KEY_FILES).orEmpty().filterNotNull().let {
            // mFileNameList is a fragment field that outlives the view, so it is cleared before
            // the argument files are added again for a recreated view.
            mFileNameList.clear()
            mFileNameList.addAll(it)
        }
        // Stops a task left from an earlier view so that only the newest task keeps running.
        mMergeFileTask?.stop()
        // Without a context no task is started, and the progress area stays visible.
        context?.let {
            val task = MergeLogfileTask(it, mFileNameList, getInfoSections(), this)
            task.execute()
            mMergeFileTask = task
        }
        return view
    }

    override fun onDestroyView() {
        mMergeFileTask?.stop()
        super.onDestroyView()
    }

    private fun getInfoSections(): List<InfoSection> {
        // Falls back to an empty list when the activity does not implement IInfoSectionHolder or
        // its list is null.
        return (activity as? IInfoSectionHolder)?.infoSectionList.orEmpty()
    }

    private fun onShareClicked() {
        val context = context ?: return
        val file = mMergedFile ?: return

        val intent = SyLogUi.getShareFileIntent(context, file)
        startActivity(intent)
    }

    override fun onFinished(file: File?, preViewLines: List<String>) {
        onLogFileMerged(file, preViewLines)
    }

    override fun onProgress(progress: MergeLogfileTask.ProgressInfo) {
        // The two sizes are formatted with the platform's size formatter, followed by the file
        // counter; for example, file 2 of 4 ends the text with "(2/4)".
        mProgressText.text = String.format(Locale.ENGLISH, "%s / %s (%s/%s)",
                Formatter.formatFileSize(context, progress.currentSize),
                Formatter.formatFileSize(context, progress.totalSize),
                progress.currentFile,
                progress.totalFiles)
        // The bar's range defaults to 0 to 100 unless the layout sets another max.
        mProgressBar.progress = progress.percentage
    }

    private fun onLogFileMerged(mergedFile: File?, preView: List<String>) {
        // The merge result can arrive after the fragment has been detached, so it is dropped in
        // that case.
        if (!isAdded || context == null)
            return

        mProgressContainer.visibility = View.GONE
        mMergedFile = mergedFile
        // Share depends only on the preview having lines, not on mergedFile being non-null; 0.4
        // alpha dims the disabled button.
        mTextBtnShare.isEnabled = preView.isNotEmpty()
        mTextBtnShare.alpha = if (mTextBtnShare.isEnabled) 1f else 0.4f
        mAdapter.submitList(preView)
    }

    private fun initView() {
        val value = TypedValue()
        val theme = mToolbar.context.theme
        // A theme can supply its own close icon through this attribute; otherwise the library's
        // default drawable is used.
        if (theme.resolveAttribute(R.attr.applogToolbarNavigationButtonCloseIcon, value, true)) {
            mToolbar.navigationIcon = ResourcesCompat.getDrawable(mToolbar.resources, value.resourceId, theme)
        } else {
            mToolbar.setNavigationIcon(R.drawable.applog_navi_close)
        }
        // Close acts like a back press, so the activity's back handling decides what closes.
        mToolbar.setNavigationOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        mToolbarTitle.setText(R.string.applog_view_logs)

        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = mAdapter

        mTextBtnShare.setOnClickListener { onShareClicked() }
    }

    private fun bindView(view: View) {
        mToolbar = view.findViewById(R.id.toolbar)
        // Only the toolbar and footer take the top and bottom insets; the list pads only its
        // sides.
        mToolbar.applyWindowInsets(Direction.TOP or Direction.HORIZONTAL)
        mToolbarTitle = view.findViewById(R.id.toolbar_title)
        mProgressContainer = view.findViewById(R.id.progressContainer)
        mProgressText = view.findViewById(R.id.progressText)
        mProgressBar = view.findViewById(R.id.progressBar)
        mRecyclerView = view.findViewById(R.id.recyclerView)
        mRecyclerView.applyWindowInsets(Direction.HORIZONTAL)
        mTextBtnShare = view.findViewById(R.id.btn_share)
        view.findViewById<View>(R.id.footer).applyWindowInsets(Direction.BOTTOM or Direction.HORIZONTAL)
    }

    companion object {
        private const val KEY_FILES = "key_files"

        /**
         * Create an instance of this fragment with input parameter referred to all files needed to merged
         *
         * @param files logs snapshot
         * @return a new AppLogViewContentFragment instance
         */
        fun newInstance(files: List<String>): AppLogViewContentFragment {
            return AppLogViewContentFragment().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because Bundle.putStringArrayList accepts only that
                    // type.
                    putStringArrayList(KEY_FILES, ArrayList(files))
                }
            }
        }
    }

}
