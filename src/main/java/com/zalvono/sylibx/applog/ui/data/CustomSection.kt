/*
 * A titled, mutable list of CustomItem entries that can be sent as a Parcelable. writeToParcel
 * writes the title, then the item count, then each item's fields in order, and CREATOR reads them
 * back in that same sequence.
 */
package com.zalvono.sylibx.applog.ui.data

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable

data class CustomSection(
        val title: String,
        val mItems: ArrayList<CustomItem> = ArrayList()
) : Parcelable {

    companion object {
        const val KEY_CUSTOM_ARGUMENTS = "custom_arguments"

        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomSection> {
            override fun createFromParcel(parcel: Parcel): CustomSection {
                val title = parcel.readString()!!
                // The count tells how many item records follow. Each record is read inline with
                // CustomItem's CREATOR, and there is no per-item null marker.
                val size = parcel.readInt()
                val items = ArrayList<CustomItem>(size)
                repeat(size) {
                    items.add(CustomItem.CREATOR.createFromParcel(parcel))
                }
                return CustomSection(title, items)
            }

            override fun newArray(size: Int): Array<CustomSection?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * This is a live read-only view of mItems, not a snapshot, so it reflects later add calls.
     */
    val items: List<CustomItem>
        get() = mItems

    val hasItem: Boolean
        get() = mItems.isNotEmpty()

    fun add(item: CustomItem) {
        // Stores a shallow copy, so the caller's object is not the one kept, but the PendingIntent
        // is still shared.
        mItems.add(item.copy())
    }

    fun add(title: String, pendingIntent: PendingIntent?) {
        mItems.add(CustomItem(title, pendingIntent))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(mItems.size)
        mItems.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
