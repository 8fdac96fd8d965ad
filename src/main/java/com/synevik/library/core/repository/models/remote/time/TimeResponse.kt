/*
 * Carries one nullable time string, left null until a response sets it.
 */
package com.synevik.library.core.repository.models.remote.time

class TimeResponse {
    var time: String? = null
}
