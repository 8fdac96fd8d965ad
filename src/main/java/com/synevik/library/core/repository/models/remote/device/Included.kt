/*
 * One entry of the included list, with its attributes read as an HCUser, plus id and type.
 */
package com.synevik.library.core.repository.models.remote.device

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.user.HCUser

data class Included(
    @SerializedName("attributes")
    var attributes: HCUser?,
    @SerializedName("id")
    var id: Int?,
    @SerializedName("type")
    var type: String?
)
