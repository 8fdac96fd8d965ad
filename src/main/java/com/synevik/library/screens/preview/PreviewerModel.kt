package com.synevik.library.screens.preview

import android.os.Parcel
import android.os.Parcelable

/**
 * What a previewer screen shows: the file url, its extension, and the author and time for the
 * bottom bar. Passed to the previewer under [HCPreviewerActivity.MODEL].
 */
class PreviewerModel private constructor(
    val author: String?,
    val extension: String?,
    val time: Long,
    val showAuthor: Boolean,
    val url: String?
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readInt() != 0,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(author)
        parcel.writeString(extension)
        parcel.writeLong(time)
        parcel.writeInt(if (showAuthor) 1 else 0)
        parcel.writeString(url)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PreviewerModel> {
        override fun createFromParcel(parcel: Parcel) = PreviewerModel(parcel)

        override fun newArray(size: Int) = arrayOfNulls<PreviewerModel>(size)
    }

    class Builder {
        private var author: String? = null
        private var extension: String? = null
        private var time: Long = 0L
        private var showAuthor: Boolean = false
        private var url: String? = null

        fun withAuthor(author: String?) = apply { this.author = author }

        fun withExtension(extension: String?) = apply { this.extension = extension }

        fun withTime(time: Long) = apply { this.time = time }

        fun withAuthorVisibility(isVisible: Boolean) = apply { this.showAuthor = isVisible }

        /**
         * Candidates are offered in order of preference: the first one that is not blank becomes
         * the url, later ones are ignored.
         */
        fun withSupposedUrl(url: String?) = apply {
            if (this.url.isNullOrBlank() && !url.isNullOrBlank()) {
                this.url = url
            }
        }

        fun build() = PreviewerModel(author, extension, time, showAuthor, url)
    }
}
