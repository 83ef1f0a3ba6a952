/*
 * Immutable value describing one trailer by key, name, site and type.
 */
package com.norvito.app.model

data class Trailer(
    val key: String,
    val name: String,
    val site: String,
    val type: String,
)
