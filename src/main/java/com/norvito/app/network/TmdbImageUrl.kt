/*
 * Builds an image URL on the serviceUrl base. Absolute http(s) URLs pass through unchanged, and
 * blank or null paths give null.
 */
package com.norvito.app.network

import android.net.Uri

fun tmdbImageUrl(path: String?, size: String = "w342"): String? {
  val trimmed = path?.trim()
  if (trimmed.isNullOrEmpty()) return null
  if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
  val base = serviceUrl("https://media-host.example/").trim().trimEnd('/')
  val tmdbPath = if (trimmed.startsWith('/')) trimmed else "/$trimmed"
  // Uri.encode also escapes the slash, so "/a.jpg" becomes "%2Fa.jpg".
  val encoded = Uri.encode(tmdbPath)
  val encodedSize = Uri.encode(size)
  return "$base/api/image?path=$encoded&size=$encodedSize"
}
