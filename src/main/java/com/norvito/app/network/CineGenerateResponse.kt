/*
 * Models a generate reply; every field has a default, so success starts false.
 */
package com.norvito.app.network

data class CineGenerateResponse(
    val success: Boolean = false,
    val stream: String? = null,
    val proxyHeaders: Map<String, String>? = null,
    val headers: Map<String, String>? = null
)
