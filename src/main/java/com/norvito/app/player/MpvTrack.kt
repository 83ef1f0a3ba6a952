/*
 * Holds one track's integer id, label and optional language.
 */
package com.norvito.app.player

internal data class MpvTrack(
    val id: Int,
    val label: String,
    val language: String?
)
