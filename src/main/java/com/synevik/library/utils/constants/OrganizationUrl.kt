package com.synevik.library.utils.constants

/**
 * Address of the chat server (REST and sockets), ending in "/"; a "%s" in it takes the
 * organisation's name. SyneVik sets it from the string resource hc_organization_url when it
 * starts; a test may set it to its own server after that.
 */
var ORGANIZATION_URL = ""

fun getOrganizationUrl(organization: String): String = ORGANIZATION_URL.replace("%s", organization)
