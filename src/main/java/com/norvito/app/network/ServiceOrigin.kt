package com.norvito.app.network

/**
 * JVM system property naming an origin (for example `http://127.0.0.1:8080`) that stands in for
 * every service host the app calls. Unset on a phone, so the code's own addresses stand.
 */
const val SERVICE_ORIGIN_PROPERTY = "norvito.service.origin"

private val urlOrigin = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*")

/**
 * Returns [url] with its scheme and host swapped for the origin in [SERVICE_ORIGIN_PROPERTY], or
 * unchanged when the property is not set.
 */
fun serviceUrl(url: String): String {
    val origin = System.getProperty(SERVICE_ORIGIN_PROPERTY)?.trim()?.trimEnd('/')
    if (origin.isNullOrEmpty()) return url
    val match = urlOrigin.find(url) ?: return url
    return origin + url.substring(match.range.last + 1)
}
