/*
 * Turns a title request into a list of StreamSource, choosing a Retrofit service by the provider
 * string. It maps the returned DTOs, dropping any without a URL. resolveQualityVariant asks the
 * source service to prepare one of a source's quality variants and returns a copy of the source
 * pointing at it. Both go through runCatchingRequest, so request and parse errors come back as
 * Result.failure while coroutine cancellation still propagates. Debrid credentials come from
 * shared preferences only on the default branch. With no Context, an empty pair is sent.
 */
package com.norvito.app.repository

import android.content.Context
import com.norvito.app.model.StreamAudioTrack
import com.norvito.app.model.StreamQualityVariant
import com.norvito.app.model.StreamSource
import com.norvito.app.network.ApiClient
import com.norvito.app.network.HindMoviezApi
import com.norvito.app.network.PlayImdbApi
import com.norvito.app.network.SourceApi
import com.norvito.app.network.SourceResponse
import com.norvito.app.network.StreamDto
import com.norvito.app.network.VideasyApi
import com.norvito.app.network.serviceUrl
import kotlinx.coroutines.CancellationException

/**
 * Loads stream sources for a title from the provider its number names (model/SourcePresentation.kt
 * aliases), sending the first debrid key saved on the Debrid screen.
 */
class SourceRepository(private val context: Context? = null) {

    /**
     * Each service is created once per repository. sourceApi serves both the default branch of
     * getSources and resolveQualityVariant.
     */
    private val sourceApi = ApiClient.sourceRetrofit.create(SourceApi::class.java)
    private val videasyApi = ApiClient.videasyRetrofit.create(VideasyApi::class.java)
    private val hindMoviezApi = ApiClient.hindMoviezRetrofit.create(HindMoviezApi::class.java)
    private val playImdbApi = ApiClient.playImdbRetrofit.create(PlayImdbApi::class.java)

    suspend fun getSources(
        type: String,
        id: Int,
        season: Int,
        episode: Int,
        title: String? = null,
        year: String? = null,
        includeFallback: Boolean = false,
        provider: String? = null
    ): Result<List<StreamSource>> = runCatchingRequest {
        // provider is matched as an exact string; null or any unlisted value falls to the default
        // branch, which sends "addons" when it is null. The Videasy calls pass title and year as
        // nullable, while the other services get empty strings.
        val response: SourceResponse = when (provider) {
            "3" -> videasyApi.getStreams(type, id, season, episode, title, year)
            "18" -> videasyApi.getDesiFlixStreams(type, id, season, episode, title, year)
            "7" -> videasyApi.getVegaMoviesStreams(
                serviceUrl("https://api2.media-host.example/api/vegamovies"),
                type, id, season, episode, title, year
            )
            "8" -> hindMoviezApi.getHindMoviezStreams(type, id, season, episode, title.orEmpty(), year.orEmpty())
            "20" -> playImdbApi.getPlayImdbStreams(type, id, season, episode, title.orEmpty(), year.orEmpty())
            else -> {
                // Preferences are read only here, so the named providers never receive a debrid
                // key.
                val (debridProvider, debridKey) = debridCredentials()
                // includeFallback matters only on this branch and is sent as 1 or 0.
                sourceApi.getStreams(
                    type, id, season, episode, title.orEmpty(), year.orEmpty(),
                    if (includeFallback) 1 else 0, provider ?: "addons", debridProvider, debridKey
                )
            }
        }
        // An empty stream list, or one whose entries all lack a URL, is still a success with an
        // empty list.
        response.streams.mapNotNull { it.toStreamSource() }
    }

    /** Cancels this repository's in-flight source requests (they run on the source client). */
    fun cancelSourceRequests() {
        ApiClient.cancelAndEvictSourceRequests()
    }

    suspend fun resolveQualityVariant(
        source: StreamSource,
        variant: StreamQualityVariant
    ): Result<StreamSource> = runCatchingRequest {
        val response = sourceApi.generateCineQuality(variant.id)
        val stream = response.stream?.trim().orEmpty()
        // error throws IllegalStateException, which runCatchingRequest turns into a failure
        // carrying this message.
        if (!response.success || stream.isBlank()) error("This quality could not be prepared")
        // The copy keeps the source's title, provider and other fields but replaces its identity;
        // a variant id of 42 gives the id "cine:42".
        source.copy(
            id = "cine:${variant.id}",
            streamUrl = stream,
            quality = variant.quality,
            codec = variant.codec,
            size = variant.size,
            proxyHeaders = response.proxyHeaders ?: response.headers ?: emptyMap()
        )
    }

    /** The first non-blank key saved on the Debrid screen, in its order; empty when none. */
    private fun debridCredentials(): Pair<String, String> {
        // Without a Context there are no preferences, so no debrid service is sent.
        val prefs = context?.getSharedPreferences("norvito_debrid", Context.MODE_PRIVATE)
            ?: return "" to ""
        // Services are tried in DEBRID_SERVICES order and the first trimmed, non-blank key wins.
        // If real_debrid is blank and alldebrid holds " abc", the result is ("alldebrid", "abc").
        return DEBRID_SERVICES.firstNotNullOfOrNull { name ->
            prefs.getString(name, null)?.trim()?.takeIf { it.isNotBlank() }?.let { name to it }
        } ?: ("" to "")
    }

    /**
     * inline lets block call suspend functions from the suspend callers.
     */
    private inline fun <T> runCatchingRequest(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from being reported as an ordinary failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Missing fields fall back in order: id to the URL, addon to provider then name, title to
     * name, languages to the single language, browserFriendly to true, headers to headers then
     * empty. Audio tracks with a blank URL are dropped. An unnamed track is labelled by its
     * position in the raw list, so the third entry becomes "Track 3" even if an earlier one was
     * dropped.
     */
    private fun StreamDto.toStreamSource(): StreamSource? {
        val streamUrl = url?.trim().orEmpty()
        if (streamUrl.isBlank()) return null
        return StreamSource(
            id = id ?: streamUrl,
            addon = addon ?: provider ?: name.orEmpty(),
            title = title ?: name.orEmpty(),
            filename = filename.orEmpty(),
            quality = quality,
            codec = codec,
            hdr = hdr,
            audio = audio,
            languages = languages ?: listOfNotNull(language),
            subtitles = subtitles.orEmpty(),
            size = size,
            seeders = seeders,
            source = source,
            streamUrl = streamUrl,
            streamType = streamType,
            audioUrl = audioUrl,
            audioTracks = audioTracks.orEmpty().mapIndexedNotNull { index, track ->
                track.url?.takeIf { it.isNotBlank() }
                    ?.let { StreamAudioTrack(track.name ?: "Track ${index + 1}", it) }
            },
            browserFriendly = browserFriendly ?: true,
            rawText = rawText,
            proxyHeaders = proxyHeaders ?: headers ?: emptyMap(),
            qualityVariants = cineQualities.orEmpty().map {
                // A variant with no quality gets an empty string.
                StreamQualityVariant(it.id, it.quality.orEmpty(), it.codec, it.size, it.title, it.episode)
            }
        )
    }

    /**
     * The list order decides which key debridCredentials picks when several are saved.
     */
    private companion object {
        // The Debrid screen's preference keys, in the order it lists the services.
        val DEBRID_SERVICES = listOf("real_debrid", "alldebrid", "premiumize", "torbox", "debrid_link", "offcloud")
    }
}
