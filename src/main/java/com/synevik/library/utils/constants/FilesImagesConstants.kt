package com.synevik.library.utils.constants

/**
 * Host of the NEW templates, ending in "/"; tests and the start command point it at the chat
 * stand-in server, which serves an upload at <host><id>/.
 */
var STORAGE_URL = "https://ucarecdn.com/"

/**
 * OLD templates take the whole stored value, and NEW templates take only the UUID extracted by
 * isUuid. Each has one %s except the NEW SVG template.
 */
private const val STORAGE_RAW_LINK_STRING_OLD =
    "https://ucr.vendor.example/https://res.cloudinary.com/vendor/raw/upload/%s"

private val STORAGE_RAW_LINK_STRING_NEW
    get() = "$STORAGE_URL%s/"

private const val STORAGE_IMAGE_URL_STRING_OLD = "https://ucr.vendor.example/https://res.cloudinary.com/vendor/%s"

private val STORAGE_IMAGE_URL_STRING_NEW get() = "$STORAGE_URL%s/"

private const val STORAGE_SVG_LINK_STRING_OLD =
    "https://ucr.vendor.example/https://res.cloudinary.com/vendor/raw/upload/%s"

/**
 * The second %s is the original file name, which is an empty string when none was given.
 */
private val STORAGE_SVG_LINK_STRING_NEW
    get() = "$STORAGE_URL%s/-/inline/yes/%s"

private const val THUMBNAIL_IMAGE_URL_STRING_OLD = "https://ucr.vendor.example/https://res.cloudinary.com/vendor/%s"

private val THUMBNAIL_IMAGE_URL_STRING_NEW
    get() = "$STORAGE_URL%s/-/resize/x390/"

private const val AVATAR_IMAGE_URL_STRING_OLD =
    "https://ucr.vendor.example/-/scale_crop/80x80/center/https://res.cloudinary.com/vendor/%s"

private val AVATAR_IMAGE_URL_STRING_NEW
    get() = "$STORAGE_URL%s/-/scale_crop/80x80/center/"


/**
 * Type codes accepted by getFileUrlByType; any other value, NONE included, yields null.
 */
internal const val IMAGE_TYPE_AVATAR = 0
internal const val IMAGE_TYPE_THUMBNAIL = 1
internal const val IMAGE_TYPE_FULL = 2
internal const val IMAGE_TYPE_FILE = 3
internal const val IMAGE_TYPE_SVG = 4
internal const val NONE = -1
internal const val DEFAULT_AVATAR_TEXT_PERCENTAGE = 1f
internal const val SMALL_AVATAR_TEXT_PERCENTAGE = 0.9f

/**
 * Returns null for a null url or an unknown type. originalName is used only for IMAGE_TYPE_SVG.
 */
fun getFileUrlByType(type: Int, imageUrl: String?, originalName: String? = null): String? {
    imageUrl ?: return null
    return when (type) {
        IMAGE_TYPE_AVATAR -> getAvatarUrl(imageUrl)
        IMAGE_TYPE_THUMBNAIL -> getThumbnailUrl(imageUrl)
        IMAGE_TYPE_FULL -> getImageUrl(imageUrl)
        IMAGE_TYPE_FILE -> getFileUrl(imageUrl)
        IMAGE_TYPE_SVG -> getFileSvg(imageUrl, originalName ?: "")
        else -> null
    }
}

/**
 * @return returns image url if [url]
 * is not blank else returns null
 */
fun getImageUrl(url: String): String? {
    // A blank value returns null before formatting, so no template is filled with an empty id.
    if (url.isBlank()) return null
    // A UUID anywhere in the value selects the NEW template. For
    // "a/123e4567-e89b-12d3-a456-426614174000.png", only "123e4567-e89b-12d3-a456-426614174000" is
    // inserted.
    val uuid = isUuid(url)
    return if (uuid != null) {
        String.format(STORAGE_IMAGE_URL_STRING_NEW, uuid)
    } else {
        String.format(STORAGE_IMAGE_URL_STRING_OLD, url)
    }
}

/**
 * @return returns file Url if [url]
 * is not blank else returns null
 */
fun getFileUrl(url: String): String? {
    if (url.isBlank()) return null
    val uuid = isUuid(url)
    return if (uuid != null) {
        String.format(STORAGE_RAW_LINK_STRING_NEW, uuid)
    } else {
        String.format(STORAGE_RAW_LINK_STRING_OLD, url)
    }
}

/**
 * @return returns file svg if [url]
 * is not blank else returns null
 */
fun getFileSvg(url: String, originalName: String): String? {
    if (url.isBlank()) return null
    val uuid = isUuid(url)
    return if (uuid != null) {
        String.format(STORAGE_SVG_LINK_STRING_NEW, uuid, originalName)
    } else {
        // The OLD SVG template has a single %s, so originalName is dropped on this path.
        String.format(STORAGE_SVG_LINK_STRING_OLD, url)
    }
}

/**
 * @return returns image url if [url]
 * is not blank else returns null
 */
fun getThumbnailUrl(url: String): String? {
    if (url.isBlank()) return null
    val uuid = isUuid(url)
    return if (uuid != null) {
        String.format(THUMBNAIL_IMAGE_URL_STRING_NEW, uuid)
    } else {
        String.format(THUMBNAIL_IMAGE_URL_STRING_OLD, url)
    }
}


/**
 * @return returns image url of avatar image, if [url]
 * is not blank else returns null
 */
fun getAvatarUrl(url: String): String? {
    if (url.isBlank()) return null
    val uuid = isUuid(url)
    return if (uuid != null) {
        String.format(AVATAR_IMAGE_URL_STRING_NEW, uuid)
    } else {
        String.format(AVATAR_IMAGE_URL_STRING_OLD, url)
    }
}

/**
 * @return the first UUID found in [fileName], or null if there is none
 */
internal fun isUuid(fileName: String): String? {
    // Matches lowercase hex only, so an uppercase UUID returns null and the caller uses the OLD
    // template. The trailing \S* does not change group 1.
    val search = Regex("([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\S*")
    return search.find(fileName)?.groups?.get(1)?.value
}
