/*
 * A Parcelable holder for one session row, carried in intents alongside a chapter, whose fields
 * are written and read in the same fixed order.
 */
package com.v2.database.model

import android.os.Parcel
import android.os.Parcelable

/** One generation session: its topic, language and the date it was made. */
class HistoryDetails(
    var id: Long = 0,
    var sessionId: Long = 0,
    var topic: String = "",
    var language: String = "",
    var createdDate: String = ""
) : Parcelable {
    /**
     * The three strings are never null when writeToParcel built the parcel, so the !! checks hold
     * for those parcels.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(), parcel.readLong(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(sessionId)
        dest.writeString(topic)
        dest.writeString(language)
        dest.writeString(createdDate)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<HistoryDetails> {
        override fun createFromParcel(parcel: Parcel) = HistoryDetails(parcel)
        override fun newArray(size: Int) = arrayOfNulls<HistoryDetails>(size)
    }
}
