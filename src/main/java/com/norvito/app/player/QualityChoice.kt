/*
 * Identifies a source plus optional quality variant by variant id, else by stream URL.
 */
package com.norvito.app.player

import com.norvito.app.model.StreamQualityVariant
import com.norvito.app.model.StreamSource

internal data class QualityChoice(
    val source: StreamSource,
    val variant: StreamQualityVariant?
) {
    val key: String get() = variant?.let { "cine:${it.id}" } ?: source.streamUrl
}
