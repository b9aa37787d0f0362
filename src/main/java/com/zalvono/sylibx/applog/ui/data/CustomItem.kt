/*
 * A Parcelable that pairs a title with an optional PendingIntent. The Parcel constructor must read
 * the title and then the intent, in the same order writeToParcel writes them, and CREATOR rebuilds
 * instances through that constructor.
 */
package com.zalvono.sylibx.applog.ui.data

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable

data class CustomItem(val title: String, val pendingIntent: PendingIntent?) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readParcelable(CustomItem::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeParcelable(pendingIntent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomItem> {
            override fun createFromParcel(parcel: Parcel): CustomItem {
                return CustomItem(parcel)
            }

            override fun newArray(size: Int): Array<CustomItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
