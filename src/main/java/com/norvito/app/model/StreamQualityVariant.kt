/*
 * Value type for one quality option; only id and quality are required.
 */
package com.norvito.app.model

data class StreamQualityVariant(
    val id: String,
    val quality: String,
    val codec: String? = null,
    val size: String? = null,
    val title: String? = null,
    val episode: Int? = null,
)
