/*
 * Holds one typed piece of a message: a string value plus a MessageTypes tag that defaults to
 * NONE. It can be parcelled on its own or inside MessageModel's messageParts list. The type
 * crosses the parcel as its integer value and is restored through MessageTypes.from, so writing
 * and reading must both keep the order value then type.
 */
package com.synevik.library.core.repository.models.remote.messages

import android.os.Parcel
import android.os.Parcelable

import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes

/**
 * **Message can be separated by multiply parts by type**
 * */
open class MessagePart : Parcelable {
    var value: String = ""
    var type: MessageTypes = MessageTypes.NONE

    constructor()

    constructor(parcel: Parcel) {
        // A null string read back becomes empty, so value is never null after unparcelling.
        value = parcel.readString() ?: ""
        type = MessageTypes.from(parcel.readInt())
    }

    /**
     * Only the value is set, and type stays NONE.
     */
    constructor(value: String) {
        this.value = value
    }

    constructor(value: String, type: MessageTypes) {
        this.value = value
        this.type = type
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeInt(type.value)
    }

    companion object CREATOR : Parcelable.Creator<MessagePart> {
        override fun createFromParcel(parcel: Parcel): MessagePart {
            return MessagePart(parcel)
        }

        override fun newArray(size: Int): Array<MessagePart?> {
            return arrayOfNulls(size)
        }
    }
}
