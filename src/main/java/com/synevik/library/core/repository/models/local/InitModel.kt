/*
 * Mutable data class grouping organization, id and secret with generated equality.
 */
package com.synevik.library.core.repository.models.local

data class InitModel(
        var organization: String,
        var id: Int,
        var secret: String
)
