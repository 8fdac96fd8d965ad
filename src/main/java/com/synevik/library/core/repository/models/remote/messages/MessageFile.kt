/*
 * Holds metadata for a file attached to a message: Gson fills the Expose-marked fields, Android
 * passes instances as a Parcelable, and toMap exports them under the JSON keys.
 */
package com.synevik.library.core.repository.models.remote.messages

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.synevik.library.utils.annotations.Exclude
import com.synevik.library.utils.constants.IMAGE_TYPE_FILE
import com.synevik.library.utils.constants.getFileUrlByType
import com.synevik.library.utils.extensions.toHumanReadableByteCount

class MessageFile() : Parcelable {

    /**
     * Если ссылка не задана явно, она строится по cdnName (тип ссылки 3).
     */
    var fileUrl: String? = null
        get() {
            // An explicit value wins; otherwise the URL is rebuilt on every read, so it follows
            // later cdnName changes, and it stays null when both are null.
            if (field != null) {
                return field
            } else if (cdnName != null) {
                return getFileUrlByType(IMAGE_TYPE_FILE, cdnName!!)
            }
            return field
        }

    /**
     * Not exposed to Gson or put in toMap, yet it is still written to and read from the Parcel.
     */
    var tempPath: String? = null

    @Expose
    @SerializedName("cdn_name")
    var cdnName: String? = null

    @Expose
    @SerializedName("extensions")
    var fileExtension: String? = null

    @Expose
    @SerializedName("size")
    var size: String? = null

    @Expose
    @SerializedName("resource_type")
    var resourceType: String? = null

    @Expose
    @SerializedName("original_filename")
    var originalFilename: String? = null

    /**
     * Computed once on first read, so later changes to size are ignored; a null or non-numeric
     * size formats as zero.
     */
    @delegate:Exclude
    val sizeFormatted: String? by lazy {
        (size?.toLongOrNull() ?: 0L).toHumanReadableByteCount(true)
    }

    /**
     * Must read in writeToParcel's order, or every field shifts. fileUrl is not parceled, so
     * afterwards it falls back to the cdnName URL.
     */
    constructor(parcel: Parcel) : this() {
        cdnName = parcel.readString()
        fileExtension = parcel.readString()
        size = parcel.readString()
        resourceType = parcel.readString()
        originalFilename = parcel.readString()
        tempPath = parcel.readString()
    }

    /**
     * Leaves out fileUrl, tempPath and sizeFormatted; null fields stay as null entries.
     */
    fun toMap(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["cdn_name"] = cdnName
        map["extensions"] = fileExtension
        map["original_filename"] = originalFilename
        map["size"] = size
        map["resource_type"] = resourceType
        return map
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cdnName)
        parcel.writeString(fileExtension)
        parcel.writeString(size)
        parcel.writeString(resourceType)
        parcel.writeString(originalFilename)
        parcel.writeString(tempPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's unparceling can find it.
     */
    companion object CREATOR : Parcelable.Creator<MessageFile> {
        override fun createFromParcel(parcel: Parcel): MessageFile {
            return MessageFile(parcel)
        }

        override fun newArray(size: Int): Array<MessageFile?> {
            return arrayOfNulls(size)
        }
    }
}
