/*
 * Plain value type for one cast entry, whose profile may be null.
 */
package com.norvito.app.model

data class CastMember(
    val id: Int,
    val name: String,
    val character: String,
    val profile: String?
)
