/*
 * Describes one quality option; id is required and every other field may be null.
 */
package com.norvito.app.network

data class CineQualityDto(
    val id: String,
    val quality: String? = null,
    val codec: String? = null,
    val size: String? = null,
    val title: String? = null,
    val episode: Int? = null
)
