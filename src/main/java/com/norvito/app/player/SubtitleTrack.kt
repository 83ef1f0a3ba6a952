/*
 * Holds one subtitle choice: its group and track indices, label and language.
 */
package com.norvito.app.player

data class SubtitleTrack(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String
)
