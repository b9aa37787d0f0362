/*
 * Lists log files with one checkbox each and tracks which files are selected. The selection lives
 * in LogFileItem.checked inside the adapter's current list. Each change, whether from one checkbox
 * or from checkAll, builds a copied list with the changed items replaced and submits that list
 * again. submitList reports the checked items to onSelectListener before handing the list to
 * ListAdapter for diffing.
 */
package com.zalvono.sylibx.applog.ui.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.core.strategy.SyLogFileStrategy
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.data.LogFileItem

internal class AppLogFileAdapter : ListAdapter<LogFileItem, AppLogFileAdapter.LogFileViewHolder>(DIFF_CALLBACK) {

    /**
     * Receives only the checked items, once for every submitList call.
     */
    var onSelectListener: ((List<LogFileItem>) -> Unit)? = null

    fun getSelectedFileNames(): List<String> {
        // Follows list order, so names come back in the same order as the rows.
        return ArrayList(currentList).filter { it.checked }.map { it.filename }
    }

    fun checkAll(checked: Boolean = true) {
        // Passes every index from 0 to size-1; with 3 items all of 0, 1 and 2 get the new flag. An
        // empty list submits an empty list.
        this.submitList(changeCheckStatus(checked, *(currentList.indices).toList().toIntArray()))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogFileViewHolder {
        return LogFileViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.applog_logs_file_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: LogFileViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Draws a line under every visible row except the last.
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context))
    }

    override fun submitList(list: List<LogFileItem>?) {
        val fileList = list ?: ArrayList()
        // Runs before super.submitList, so the listener fires even when nothing changed. A null
        // list reports an empty selection. ListAdapter may update currentList only after its diff
        // finishes.
        onSelectListener?.invoke(fileList.filter { it.checked })
        super.submitList(list)
    }

    /**
     * Copies currentList, because ListAdapter ignores a submit of the very same list instance.
     * Indices outside the list are skipped; for example, a NO_POSITION of -1 from a detached
     * holder changes nothing.
     */
    private fun changeCheckStatus(checked: Boolean, vararg indices: Int): List<LogFileItem> {
        val list = ArrayList(currentList)
        indices.forEach { index ->
            if (index in list.indices) {
                // copy keeps the other fields and replaces the element with a new object, so the
                // old snapshot is left as it was for the diff.
                list[index] = list[index].copy(checked = checked)
            }
        }
        return list
    }

    inner class LogFileViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val mLayoutRoot: View? = rootView.findViewById(R.id.layout_root)
        private val mFileName: TextView? = rootView.findViewById(R.id.file_name)
        private val mCheck: CheckBox? = rootView.findViewById(R.id.checkBox)

        fun bindData(item: LogFileItem) {
            // The shown name comes from the file through SyLogFileStrategy, not from the stored
            // filename.
            mFileName?.text = SyLogFileStrategy.getFileDisplayName(item.file)
            mCheck?.isChecked = item.checked
            // Each toggle submits a list in which only this row's flag changes, found through the
            // holder's current adapter position.
            mCheck?.setOnCheckedChangeListener { _, isChecked ->
                this@AppLogFileAdapter.submitList(changeCheckStatus(isChecked, adapterPosition))
            }
            mLayoutRoot?.setOnClickListener {
                // Flipping the checkbox fires its change listener, so a row click and a checkbox
                // tap go through the same update path.
                mCheck?.run { isChecked = !isChecked }
            }
        }
    }

    inner class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

        private val divider = ContextCompat.getDrawable(context, R.drawable.applog_divider)

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // If the drawable could not be loaded, no dividers are drawn.
            if (divider == null) {
                return
            }
            // Stops one short of childCount so that nothing is drawn below the last child. Each
            // line starts at the child's bottom and is as tall as the drawable's intrinsic height.
            for (i in 0 until parent.childCount - 1) {
                val child = parent.getChildAt(i)
                val left = parent.left
                val top = child.bottom
                val right = child.right
                val bottom = top + divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
    }

    companion object {
        /**
         * Both comparisons are left to LogFileItem's own rules.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<LogFileItem>() {
            override fun areItemsTheSame(oldItem: LogFileItem, newItem: LogFileItem): Boolean {
                return oldItem.isItemTheSame(newItem)
            }

            override fun areContentsTheSame(oldItem: LogFileItem, newItem: LogFileItem): Boolean {
                return oldItem.isContentTheSame(newItem)
            }
        }
    }
}
