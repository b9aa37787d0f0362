/*
 * Renders the settings screen as a list with several view types. The ordinal of each
 * SettingViewItem's Type picks one of five layouts and holders, all of which share the abstract
 * ViewHolder.bindData step. Actions leave the adapter through two callbacks set by the owner: the
 * switch row calls onEnableLogToggle and the logs row calls onLogClickListener. Custom rows send
 * their own PendingIntent. Items are diffed with SettingViewItem's isItemTheSame and
 * isContentTheSame.
 */
package com.zalvono.sylibx.applog.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.data.SettingViewItem

class AppLogSettingAdapter : ListAdapter<SettingViewItem, AppLogSettingAdapter.ViewHolder>(DIFF_CALLBACK) {
    /**
     * Called with the switch's new state. The adapter itself never writes SyLog.enabled; it only
     * reports the change.
     */
    var onEnableLogToggle: ((isEnabled: Boolean) -> Unit)? = null
    /**
     * Called when the logs row is tapped; nothing happens while it is unset.
     */
    var onLogClickListener: (() -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        // The ordinal is used as the view type, so each Type needs a matching branch in
        // onCreateViewHolder.
        return getItem(position).type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A Type with no branch here reaches the else branch and throws IllegalArgumentException.
        return when (viewType) {
            SettingViewItem.Type.TOGGLE.ordinal -> EnableToggleViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.applog_setting_item_main_switch_option, parent, false)
            )

            SettingViewItem.Type.SECTION.ordinal -> SectionViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.applog_setting_item_section_header, parent, false)
            )

            SettingViewItem.Type.ITEM.ordinal -> ItemViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.applog_setting_item_section_item, parent, false)
            )

            SettingViewItem.Type.LOGS.ordinal -> LogsViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.applog_setting_item_logs, parent, false)
            )

            SettingViewItem.Type.CUSTOM.ordinal -> CustomViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.applog_setting_item_custom_item, parent, false)
            )


            else -> throw IllegalArgumentException("onCreateViewHolder with invalid item type")
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    /**
     * item type: TOGGLE
     */
    inner class EnableToggleViewHolder(private val rootView: View) : ViewHolder(rootView) {
        private val mSwitch: Switch? = rootView.findViewById(R.id.switch_enable)

        override fun bindData(item: SettingViewItem) {
            // The switch state is read from SyLog.enabled on each bind, not from the item, so a
            // rebind shows the current global flag.
            mSwitch?.isChecked = SyLog.enabled
            mSwitch?.setOnCheckedChangeListener { _, isChecked ->
                onEnableLogToggle?.invoke(isChecked)
            }
        }
    }

    /**
     * item type: SECTION
     */
    inner class SectionViewHolder(private val rootView: View) : ViewHolder(rootView) {
        private val mTitle: TextView? = rootView.findViewById(R.id.section_name)

        override fun bindData(item: SettingViewItem) {
            // Section rows show only a title and take no clicks.
            mTitle?.text = item.title
        }
    }

    /**
     * item type: ITEM
     */
    inner class ItemViewHolder(private val rootView: View) : ViewHolder(rootView) {
        private val mTitle: TextView? = rootView.findViewById(R.id.item_title)
        private val mValue: TextView? = rootView.findViewById(R.id.item_value)

        override fun bindData(item: SettingViewItem) {
            mTitle?.text = item.title
            // Plain items show a title/value pair and take no clicks.
            mValue?.text = item.value
        }
    }

    /**
     * item type: LOGS
     */
    inner class LogsViewHolder(private val rootView: View) : ViewHolder(rootView) {

        override fun bindData(item: SettingViewItem) {
            // The root is looked up on every bind, not cached. If the layout has no layout_root
            // view, the row gets no click handling.
            rootView.findViewById<View?>(R.id.layout_root)?.apply {
                setOnClickListener {
                    onLogClickListener?.invoke()
                }
            }
        }
    }

    /**
     * item type: CUSTOM
     */
    inner class CustomViewHolder(private val rootView: View) : ViewHolder(rootView) {
        private val mTitle: TextView? = rootView.findViewById(R.id.item_title)
        private val mLayoutRoot: View? = rootView.findViewById(R.id.layout_root)

        override fun bindData(item: SettingViewItem) {
            mTitle?.text = item.title
            mLayoutRoot?.setOnClickListener {
                // A null pendingIntent only logs a warning. send() can throw, for example when the
                // intent has been canceled; the error is caught and logged with the item title so
                // the tap cannot crash the screen.
                when (val pendingIntent = item.pendingIntent) {
                    null -> SyLog.w("${item.title} pendingIntent is null")

                    else -> {
                        try {
                            pendingIntent.send()
                        } catch (e: Throwable) {
                            SyLog.e(item.title, e)
                        }
                    }
                }
            }
        }
    }

    // --- ViewHolder
    abstract inner class ViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        /**
         * Each subclass fills its own views from the item. onBindViewHolder calls this for every
         * position.
         */
        abstract fun bindData(item: SettingViewItem)
    }

    companion object {
        /**
         * Identity and content checks are left to SettingViewItem, so DiffUtil rebinds only rows
         * whose content changed.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SettingViewItem>() {
            override fun areItemsTheSame(oldItem: SettingViewItem, newItem: SettingViewItem): Boolean {
                return oldItem.isItemTheSame(newItem)
            }

            override fun areContentsTheSame(oldItem: SettingViewItem, newItem: SettingViewItem): Boolean {
                return oldItem.isContentTheSame(newItem)
            }
        }
    }
}
