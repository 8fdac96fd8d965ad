/*
 * Names the keys and type values of socket events. EVENT_MESSAGE and TYPE_MESSAGE share the value
 * "message", so comparing by value cannot tell them apart.
 */
package com.synevik.library.utils.constants

const val KEY_EVENT_DATA = "event_data"
const val KEY_SIGNATURE = "signature"
const val KEY_VALID_UNTIL = "valid_until"
const val KEY_EVENT_ID = "event_id"
const val EVENT_MESSAGE = "message"
const val ONLINE_ID = "online_id"
const val ONLINE_STATUS = "online_status"
const val TYPING_USER = "user"
const val SUBSCRIBE = "subscribe"
const val TYPE_MESSAGE = "message"
const val TYPE_LOGGED = "logged"
const val TYPE_TYPING = "typing"
const val TYPE_ONLINER = "onliner"
const val TYPING_STATUS = "typing_status"
