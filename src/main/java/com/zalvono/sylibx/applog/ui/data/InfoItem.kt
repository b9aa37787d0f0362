/*
 * A Serializable title/value entry of an InfoSection. Equality and hash ignore value, so two items
 * with the same title in equal sections are equal even when their values differ.
 */
package com.zalvono.sylibx.applog.ui.data

import java.io.Serializable
import java.util.Objects

data class InfoItem(val title: String, val value: String, private val parent: InfoSection) : Serializable {

    companion object {
        const val serialVersionUID = -22675L
    }

    override fun hashCode(): Int {
        return Objects.hash(title, parent)
    }

    override fun equals(other: Any?): Boolean {
        val theOther: InfoItem = other as? InfoItem ?: return false
        return this.title == theOther.title && this.parent == theOther.parent
    }
}
