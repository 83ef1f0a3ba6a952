/*
 * Describes one playable stream, with its links, quality and codec labels, languages, header maps,
 * alternate audio tracks and quality entries. Every property is nullable and defaults to null, so
 * an instance can be built from any subset of fields. Missing data therefore shows up as null
 * rather than as an error.
 */
package com.norvito.app.network

data class StreamDto(
  val id: String? = null,
  val title: String? = null,
  val url: String? = null,
  val externalUrl: String? = null,
  val name: String? = null,
  val addon: String? = null,
  val provider: String? = null,
  val filename: String? = null,
  val quality: String? = null,
  val codec: String? = null,
  val hdr: String? = null,
  val audio: String? = null,
  val languages: List<String>? = null,
  val subtitles: List<String>? = null,
  val size: String? = null,
  val seeders: Int? = null,
  val source: String? = null,
  val streamType: String? = null,
  val audioUrl: String? = null,
  val audioTracks: List<StreamAudioTrackDto>? = null,
  val browserFriendly: Boolean? = null,
  val language: String? = null,
  val rawText: String? = null,
  val proxyHeaders: Map<String, String>? = null,
  val headers: Map<String, String>? = null,
  val cineQualities: List<CineQualityDto>? = null
)
