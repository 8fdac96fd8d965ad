/*
 * Holds the relative request paths and the single names used by the API layer. Paths are joined by
 * plain concatenation, so LINK_CHATS_V2 is "api/" + "v2/" + "chats" = "api/v2/chats", with no
 * leading slash; REGISTER_APPLICATIONS and REGISTER_DEVICE are built the same way.
 */
package com.synevik.library.utils.constants

const val API = "api/"
internal const val VERSION2 = "v2/"
internal const val VERSION3 = "v3/"

internal const val LINK_CHATS_V2 = API + VERSION2 + "chats"
internal const val LINK_CHATS_V3 = API + VERSION3 + "chats"


internal const val AGENT = "agent"
internal const val DATA = "data"
internal const val ATTRIBUTES = "attributes"
internal const val ID = "id"
const val TYPE = "type"
internal const val TEXT = "text"
internal const val MARKDOWN_TEXT = "markdown_text"
internal const val USER = "user"
internal const val FROM = "from"
internal const val ALL_MESSAGES = "messages"
internal const val NAME = "name"
internal const val AVATAR = "avatar"
internal const val TIME = "time"
/**
 * Unlike the other single names, this value already holds two segments joined by a "/".
 */
internal const val MESSAGES_UNREAD = "agent/unread"
internal const val SIZE = "size"
internal const val AUTHOR_NAME = "author_name"
internal const val EVENTS = "events"
internal const val SECRET = "secret"
internal const val RESOURCE_TYPE = "resource_type"
internal const val CDN_NAME = "cdn_name"
internal const val ORIGINAL_FILENAME = "original_filename"
internal const val UPLOAD = "uploadcare"
internal const val FILE = "file"
internal const val REGISTER_APPLICATIONS = API + VERSION2 + "applications"
internal const val REGISTER_DEVICE = API + VERSION2 + "devices"
internal const val REGISTER = "register"
internal const val LOGOUT = "logout"
internal const val ORGANIZATION = "organization"
internal const val EXTENSION = "extensions"
