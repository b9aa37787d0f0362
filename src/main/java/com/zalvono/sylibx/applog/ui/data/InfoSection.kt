/*
 * A Serializable, titled list of InfoItem entries, each holding a reference back to this section.
 * Equality and hash use only the title, so InfoItem hashing, which includes its parent, never
 * walks the item list.
 */
package com.zalvono.sylibx.applog.ui.data

import java.io.Serializable

data class InfoSection(val title: String) : Serializable {

    companion object {
        const val serialVersionUID = -1036766677L
    }

    val items: List<InfoItem>
        get() = mItems

    private val mItems = ArrayList<InfoItem>()

    val hasItem: Boolean
        get() = mItems.isNotEmpty()

    fun add(item: InfoItem) {
        // The copy keeps the original item's parent, which may be a different section from this
        // one.
        mItems.add(item.copy())
    }

    fun add(title: String, value: String) {
        mItems.add(newItem(title, value))
    }

    fun newItem(title: String, value: String): InfoItem {
        return InfoItem(title, value, this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InfoSection) return false
        if (this.title != other.title) return false
        return true
    }

    override fun hashCode(): Int {
        return title.hashCode()
    }
}
