/*
 * Carries the DataItem that Gson reads from the data key of a send-message reply. Its Parcelable
 * side is empty: writeToParcel writes nothing and the Parcel constructor reads nothing, so a
 * parcelled copy always arrives with data null.
 */
package com.synevik.library.core.repository.models.remote.messages

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.remote.conversation.DataItem

/**
 * The server response structure for a sent message
 *
 * [data] is not written to the parcel
 * */
class ResponseSendMessage() : Parcelable {

    @SerializedName("data")
    var data: DataItem? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    companion object CREATOR : Parcelable.Creator<ResponseSendMessage> {
        override fun createFromParcel(parcel: Parcel): ResponseSendMessage {
            return ResponseSendMessage(parcel)
        }

        override fun newArray(size: Int): Array<ResponseSendMessage?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this()
}
