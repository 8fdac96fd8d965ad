/*
 * Holds the id, name and avatar of a user who is typing. Gson reads these through the @Expose
 * fields, and the class can be passed between Android components as a Parcelable. The defaults of
 * -1 and empty strings stand for missing values. The parcel constructor must read in the same
 * order that writeToParcel writes: int, string, string.
 */
package com.synevik.library.core.repository.models.socket

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TypingUser() : Parcelable {

    @SerializedName("id")
    @Expose
    var id: Int = -1

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("avatar")
    @Expose
    var avatar: String = ""


    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        // Null strings read from the parcel become empty, which keeps the fields non-null.
        name = parcel.readString() ?: ""
        avatar = parcel.readString() ?: ""

    }

    override fun toString(): String {
        return "TypingUser(id=$id, name='$name', avatar='$avatar')"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(avatar)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TypingUser> {
        override fun createFromParcel(parcel: Parcel): TypingUser {
            return TypingUser(parcel)
        }

        override fun newArray(size: Int): Array<TypingUser?> {
            return arrayOfNulls(size)
        }
    }

}
