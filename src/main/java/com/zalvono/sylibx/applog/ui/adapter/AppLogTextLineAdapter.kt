/*
 * Shows a list of text lines in a RecyclerView, one inflated item layout per line, with a span
 * that indents wrapped lines further than the first. ListAdapter diffs each submitted list with
 * DIFF_CALLBACK, and onBindViewHolder passes each string to its holder's bindData.
 */
package com.zalvono.sylibx.applog.ui.adapter

import android.content.Context
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.ui.R

internal class AppLogTextLineAdapter : ListAdapter<String, AppLogTextLineAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        private const val MARGIN_FIRST_LINE_DP = 8f
        val DIFF_CALLBACK: DiffUtil.ItemCallback<String> = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                // Compares by identity, so equal text held in two distinct String objects counts
                // as two different items rather than one unchanged row.
                return oldItem === newItem
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.applog_item_text_line,
                parent,
                false
        )
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val line = getItem(position)
        holder.bindData(line)
    }

    /**
     * Scales dp by the screen density, so 8dp becomes 16px at density 2.0.
     */
    private fun Float.toPx(context: Context): Float {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this,
                context.resources.displayMetrics
        )
    }

    internal inner class ViewHolder(
            private val rootView: View
    ) : RecyclerView.ViewHolder(rootView) {

        private val mText: TextView?

        private val mFirstLineMargin = MARGIN_FIRST_LINE_DP.toPx(rootView.context).toInt()
        /**
         * Wrapped lines are indented twice as far as the first line; at density 2.0 that is 16px
         * for the first line and 32px for the rest.
         */
        private val mOtherLineMargin = mFirstLineMargin * 2

        init {
            mText = rootView.findViewById(R.id.textView)
        }

        fun bindData(line: String) {
            val spannableString = SpannableString(line).apply {
                // The span covers the whole string, so every wrapped line of the entry gets the
                // larger margin.
                setSpan(
                    LeadingMarginSpan.Standard(mFirstLineMargin, mOtherLineMargin),
                    0,
                    this.length,
                    0
                )
            }
            mText?.text = spannableString
        }
    }
}
