/*
 * Holds an optional name and URL for one audio track.
 */
package com.norvito.app.network

data class StreamAudioTrackDto(
  val name: String? = null,
  val url: String? = null
)
