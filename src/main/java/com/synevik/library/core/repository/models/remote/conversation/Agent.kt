/*
 * Gson model of an agent's profile and status, with a derived avatar URL built from the raw avatar
 * value.
 */
package com.synevik.library.core.repository.models.remote.conversation

import com.google.gson.annotations.SerializedName
import com.synevik.library.utils.annotations.Exclude
import com.synevik.library.utils.constants.IMAGE_TYPE_AVATAR
import com.synevik.library.utils.constants.getFileUrlByType

class Agent {

    @SerializedName("full_name")
    var fullName: String? = null

    @SerializedName("is_visible")
    var isVisible: Boolean = false

    @SerializedName("avatar")
    var avatar: String? = null


    /**
     * Computed through getFileUrlByType with the avatar image type on first read, then cached, so
     * later writes to avatar are not reflected here.
     */
    @Exclude
    val avatarFixed: String? by lazy {
        getFileUrlByType(IMAGE_TYPE_AVATAR, avatar)
    }

    @SerializedName("is_online")
    var onlineStatus: Boolean = false

    @SerializedName("role")
    var role: String? = null

    @SerializedName("id")
    var id: Int = 0

}
