/*
 * A Parcelable holder for one chapter row, passed between screens in intents, whose parcel layout
 * follows the constructor's field order.
 */
package com.v2.database.model

import android.os.Parcel
import android.os.Parcelable

/** One chapter of a session: its number, name and generated text. */
class ChapterDetails(
    var id: Long = 0,
    var sessionId: Long? = null,
    var chapterNumber: String? = null,
    var chapterName: String? = null,
    var chapterResult: String? = null,
    var imagePath: String? = null
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; sessionId goes through
     * readValue so that a null survives the round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readValue(Long::class.java.classLoader) as Long?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeValue(sessionId)
        dest.writeString(chapterNumber)
        dest.writeString(chapterName)
        dest.writeString(chapterResult)
        dest.writeString(imagePath)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so that Android finds the static CREATOR field it needs to rebuild instances
     * from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<ChapterDetails> {
        override fun createFromParcel(parcel: Parcel) = ChapterDetails(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ChapterDetails>(size)
    }
}
