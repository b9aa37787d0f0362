package com.zalvono.sylibx.applog.ui.data

import android.app.PendingIntent

/**
 * A wrapper class to the [InfoItem] and [InfoSection] for setting view data viewer.
 * It records type, title, value, parent and pending intent of an item.
 */
class SettingViewItem private constructor(
        val type: Type,
        var title: String = "",
        var value: String = "",
        var parent: String = "",
        var pendingIntent: PendingIntent? = null
) {
    /**
     * The type of the item
     * - TOGGLE: the primary toggle for enabling or disabling the logger
     * - SECTION: the title of a section, followed by its items
     * - LOGS: the entry for jumping to the log file manager page
     * - ITEM: the detail of the [InfoItem] with title, value, and which parent it belongs to
     * - CUSTOM: a custom item with a title and a [PendingIntent]
     */
    enum class Type {
        TOGGLE,
        SECTION,
        ITEM,
        LOGS,
        CUSTOM
    }

    fun isItemTheSame(that: SettingViewItem): Boolean {
        if (this.type != that.type) return false
        // TOGGLE, LOGS and CUSTOM match any item of the same type, since only one TOGGLE and one
        // LOGS are ever produced.
        when (type) {
            Type.SECTION -> if (this.title != that.title) return false
            Type.ITEM -> if (this.parent != that.parent ||
                    this.title != that.title) return false
            else -> {
            }
        }
        return true
    }

    fun isContentTheSame(that: SettingViewItem): Boolean {
        // Other types always report changed content, so DiffUtil rebinds them on every update.
        return when (type) {
            Type.SECTION -> this.title == that.title
            Type.ITEM -> this.parent == that.parent &&
                    this.title == that.title &&
                    this.value == that.value
            else -> false
        }
    }

    companion object {
        fun parse(infoSections: List<InfoSection>, customSection: CustomSection? = null): List<SettingViewItem> {
            val infoList = ArrayList<SettingViewItem>()
            // TOGGLE and LOGS always lead the list, even when there are no sections.
            infoList.add(SettingViewItem(Type.TOGGLE))
            infoList.add(SettingViewItem(Type.LOGS))

            // Sections without items are skipped entirely, header included.
            infoSections.forEach { section ->
                if (section.hasItem) {
                    infoList.add(SettingViewItem(Type.SECTION, section.title))
                    section.items.forEach { item ->
                        infoList.add(SettingViewItem(Type.ITEM, item.title, item.value, section.title))
                    }
                }
            }

            customSection?.let {
                // Unlike info sections, the custom section header is added even when it has no
                // items.
                infoList.add(SettingViewItem(Type.SECTION, it.title))
                if (it.hasItem) {
                    it.items.forEach { item ->
                        infoList.add(SettingViewItem(Type.CUSTOM, item.title, pendingIntent = item.pendingIntent))
                    }
                }
            }
            return infoList
        }
    }
}
