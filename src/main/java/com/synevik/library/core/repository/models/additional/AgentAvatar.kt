/*
 * Agent display record compared and hashed by id alone.
 */
package com.synevik.library.core.repository.models.additional

class AgentAvatar(val id: Int, val name: String?, val avatar: String?) {

    var isOnline = false

    override fun equals(other: Any?): Boolean {
        return other is AgentAvatar && id == other.id
    }

    override fun hashCode() = id

    /**
     * "Ann Lee" yields "Ann"; a null name yields null.
     */
    val simpleName
        get() = name?.split(" ")?.firstOrNull()
}
