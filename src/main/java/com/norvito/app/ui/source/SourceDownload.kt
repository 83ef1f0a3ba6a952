/*
 * Finds one direct video file for a title and passes it to the system download service.
 * resolveBestDownloadSource asks SourceRepository for candidates one provider at a time and keeps
 * only plain-file URLs. It ranks them by language, quality and seeders, then probes each with
 * prepareDownloadSource until one is accepted. enqueueSourceDownload sends an accepted source to
 * DownloadManager under a cleaned-up file name, with the same user agent the probe used.
 */
package com.norvito.app.ui.source

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast

import com.norvito.app.model.StreamSource
import com.norvito.app.repository.SourceRepository

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Only the probe uses this client. Short timeouts keep a dead candidate from stalling the loop,
 * and following redirects lets the probe report the final URL.
 */
private val downloadValidationClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()

private const val DOWNLOAD_USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124.0 Mobile Safari/537.36"

/**
 * Returns the first candidate that passes validation, or null. Each candidate costs one network
 * probe, and failing candidates are tried one after another.
 */
suspend fun resolveBestDownloadSource(
    context: Context, type: String, id: Int, season: Int, episode: Int, title: String, year: String,
): StreamSource? {
    val repo = SourceRepository(context.applicationContext)
    // Providers are tried in this order, with null last. The first candidate that passes
    // validation is returned.
    for (provider in listOf("18", "8", "3", "9", null)) {
        // If one provider lookup fails, it counts as no candidates and the loop moves on to the
        // next provider.
        val ranked = runCatching {
            val options = repo.getSources(type, id, season, episode, title, year, true, provider).getOrNull().orEmpty()
            // Language is compared first. A 1080p source with "hindi" in its filename scores 4 for
            // language and 3 for quality, so it ranks above a 4k source with no language match,
            // which scores 1 for language.
            options.filter { isDirectDownloadable(it) }.sortedWith(
                compareByDescending<StreamSource> { downloadLanguageScore(it) }
                    .thenByDescending { downloadQualityScore(it.quality) }
                    .thenByDescending { it.seeders ?: 0 },
            )
        }.getOrDefault(emptyList())
        // This non-local return leaves the whole function, so later providers are never queried.
        ranked.forEach { candidate -> prepareDownloadSource(candidate)?.let { return it } }
    }
    return null
}

/**
 * Decides by text alone, using contains rather than endsWith. A URL with ".mp4" anywhere in it,
 * even in its query string, is accepted unless it also looks like HLS or an embed.
 */
fun isDirectDownloadable(source: StreamSource): Boolean {
    val url = source.streamUrl.lowercase(); val type = source.streamType.orEmpty().lowercase()
    if (!url.startsWith("http://") && !url.startsWith("https://")) return false
    if (url.contains(".m3u8") || type.contains("m3u8") || type.contains("hls") || type.contains("embed")) return false
    return url.contains(".mp4") || url.contains(".mkv") || url.contains(".avi") || url.contains(".mov") || url.contains(".webm") ||
        url.contains("googlevideo") || url.contains("googleusercontent") || url.contains("cloudfront") || url.contains("akamai")
}

/**
 * Runs on the IO dispatcher. It returns a copy that points at the final URL. It returns null on a
 * filter miss, a non-2xx status, a text-like content type, a playlist prefix or any exception.
 */
suspend fun prepareDownloadSource(source: StreamSource): StreamSource? = withContext(Dispatchers.IO) {
    if (!isDirectDownloadable(source)) return@withContext null
    // Asking only for the first 2048 bytes keeps the probe cheap. A proxy header named Range is
    // skipped so that it cannot replace this range.
    val request = Request.Builder()
        .url(source.streamUrl.trim()).get()
        .header("Range", "bytes=0-2047")
        .header("Accept", "video/*,application/octet-stream;q=0.9,*/*;q=0.5")
        .header("User-Agent", DOWNLOAD_USER_AGENT)
        .apply { source.proxyHeaders.forEach { (name, value) -> if (name.isNotBlank() && value.isNotBlank() && !name.equals("Range", true)) header(name, value) } }
    runCatching {
        downloadValidationClient.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // Parameters are dropped, so "text/html; charset=utf-8" compares as "text/html". A
            // missing header becomes empty and passes the check.
            val contentType = response.header("Content-Type").orEmpty().substringBefore(';').trim().lowercase(Locale.US)
            if (contentType.contains("mpegurl") || contentType.startsWith("text/") || contentType.contains("json") || contentType.contains("html")) return@use null
            // Sniff the first bytes to reject HLS playlists served with a video content type.
            val prefix = response.body?.source()?.let { bodySource ->
                bodySource.request(8)
                // The read comes from a clone, so the real buffer is left untouched. minOf handles
                // bodies shorter than 8 bytes.
                bodySource.buffer.clone().readUtf8(minOf(bodySource.buffer.size, 8))
            }.orEmpty()
            if (prefix.trimStart().startsWith("#EXTM3U", ignoreCase = true)) return@use null
            // response.request is the last hop of the redirect chain.
            source.copy(streamUrl = response.request.url.toString())
        }
    }.getOrNull()
}

fun enqueueSourceDownload(context: Context, source: StreamSource, showResult: Boolean = true): Boolean {
    val url = source.streamUrl.trim()
    if (!isDirectDownloadable(source)) {
        if (showResult) Toast.makeText(context, "HLS is for playback only. Choose a source marked Direct to download.", Toast.LENGTH_LONG).show()
        return false
    }
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
        if (showResult) Toast.makeText(context, "This source cannot be downloaded", Toast.LENGTH_SHORT).show()
        return false
    }
    // If parsing throws, the whole URL is used instead, query string included.
    val urlPath = runCatching { Uri.parse(url).path.orEmpty() }.getOrDefault(url)
    // Only the path is checked, so "/v/a.mkv?t=x" gives ".mkv". URLs ending in .mov, and all other
    // endings, fall back to ".mp4".
    val extension = when { urlPath.endsWith(".mp4", true) -> ".mp4"; urlPath.endsWith(".mkv", true) -> ".mkv"; urlPath.endsWith(".avi", true) -> ".avi"; urlPath.endsWith(".webm", true) -> ".webm"; else -> ".mp4" }
    // Example: "My:Film (2020).mkv" first becomes "My_Film _2020_" and is then trimmed to "My_Film
    // _2020".
    val safeBase = source.filename.ifBlank { "NorviTo" }.replace(Regex("(?i)\\.(mp4|mkv|avi|webm)$"), "").replace(Regex("[^A-Za-z0-9._ -]"), "_").trim(' ', '.', '_').take(72).ifBlank { "NorviTo" }
    // The millisecond timestamp keeps repeated downloads of the same title from sharing a file
    // name.
    val fileName = "$safeBase-${System.currentTimeMillis()}$extension"
    val request = DownloadManager.Request(Uri.parse(url)).setTitle(safeBase).setDescription("Downloading via Debflix")
        .setMimeType(when(extension){".mkv"->"video/x-matroska";".avi"->"video/x-msvideo";".webm"->"video/webm";else->"video/mp4"})
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        .setAllowedOverMetered(true)
    request.addRequestHeader("User-Agent", DOWNLOAD_USER_AGENT)
    request.addRequestHeader("Accept", "video/*,application/octet-stream;q=0.9,*/*;q=0.5")
    // Unlike in the probe, a proxy Range header is passed through here.
    source.proxyHeaders.forEach { (name, value) -> if (name.isNotBlank() && value.isNotBlank()) request.addRequestHeader(name, value) }
    // Any exception from the cast or from enqueue counts as not started and is not rethrown.
    val started = runCatching {
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }.isSuccess
    if (started && showResult) Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show()
    else if (!started && showResult) Toast.makeText(context, "Download could not start", Toast.LENGTH_SHORT).show()
    return started
}

/**
 * Checks run from the highest quality down, so "4k" wins even when "1080" also appears.
 */
private fun downloadQualityScore(value: String?): Int { val q = value.orEmpty().lowercase(); return when { "2160" in q || "4k" in q -> 4; "1080" in q -> 3; "720" in q -> 2; "480" in q -> 1; else -> 0 } }
/**
 * All the fields are searched as one lowercase string, so a match in any field counts. Every
 * source scores at least 1.
 */
internal fun downloadLanguageScore(source: StreamSource): Int { val text = (source.languages.joinToString(" ") + " " + source.audio.orEmpty() + " " + source.filename + " " + source.rawText.orEmpty()).lowercase(); return when { "hindi" in text -> 4; "punjabi" in text -> 3; "multi" in text || "dual" in text -> 2; else -> 1 } }
