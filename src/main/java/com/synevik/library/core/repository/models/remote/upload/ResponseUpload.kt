/*
 * Mirrors an upload result as a Gson-mapped object. Each nullable property binds to the snake_case
 * JSON key named in its annotation, and stays null when that key is missing from the payload.
 */
package com.synevik.library.core.repository.models.remote.upload

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponseUpload {
    /**
     * Every field is marked Expose, so a Gson instance that excludes unexposed fields still reads
     * all of them.
     */
    @SerializedName("bytes")
    @Expose
    var bytes: Int? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("etag")
    @Expose
    var etag: String? = null

    @SerializedName("format")
    @Expose
    var format: String? = null

    @SerializedName("height")
    @Expose
    var height: Int? = null

    @SerializedName("original_filename")
    @Expose
    var originalFilename: String? = null

    @SerializedName("public_id")
    @Expose
    var publicId: String? = null

    @SerializedName("resource_type")
    @Expose
    var resourceType: String? = null

    @SerializedName("secure_url")
    @Expose
    var secureUrl: String? = null

    @SerializedName("signature")
    @Expose
    var signature: String? = null

    /**
     * Tags are read as untyped, nullable elements, so callers must cast each entry themselves.
     */
    @SerializedName("tags")
    @Expose
    var tags: List<Any?>? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("url")
    @Expose
    var url: String? = null

    @SerializedName("version")
    @Expose
    var version: Int? = null

    @SerializedName("width")
    @Expose
    var width: Int? = null

}
