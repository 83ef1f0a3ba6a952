/*
 * Keeps a continue-watching list in SharedPreferences as a single JSON array string, filled from
 * whatever PlayerManager currently holds. save reads the stored list through load, removes this
 * title's old entry and any entry at 90% or more, and puts a fresh snapshot of position and stream
 * details at the front. It then writes the 30 newest entries back through persist. getPosition
 * reads the same list to find a resume point. restorePlayer and restorePlayerWithFreshMetadata
 * copy a stored item back into PlayerManager's shared state so that the saved stream can play
 * again. load and persist must use the same JSON field names, or fields are lost on a round trip.
 */
package com.norvito.app.library

import android.content.Context
import com.norvito.app.integrations.TraktManager
import com.norvito.app.model.StreamSource
import com.norvito.app.player.PlayerManager
import com.norvito.app.repository.DetailsRepository
import org.json.JSONArray
import org.json.JSONObject

object ContinueWatchingStore {
    private const val PREF = "norvito_continue_watching"
    private const val KEY = "items"

    /**
     * Identifies one entry by joining all four parts with colons, so mediaType "tv", tmdbId 1399,
     * season 1, episode 3 gives "tv:1399:1:3"; each episode therefore gets its own entry.
     */
    fun itemKey(mediaType: String, tmdbId: Int, season: Int, episode: Int): String =
        "$mediaType:$tmdbId:$season:$episode"

    /**
     * Takes the item's identity and stream from PlayerManager at call time, so PlayerManager must
     * already describe what is playing.
     */
    fun save(context: Context, positionMs: Long, durationMs: Long) {
        val tmdbId = PlayerManager.tmdbId
        // Saves nothing when there is no tmdbId or no known duration, which also avoids dividing
        // by zero. It also saves nothing when less than ten seconds have been watched.
        if (tmdbId <= 0 || durationMs <= 0L || positionMs < 10_000L) return

        // Integer percent: a position of 2,700,000 ms in a duration of 6,000,000 ms gives 45.
        val progress = ((positionMs * 100) / durationMs).coerceIn(0L, 100L)
        // The scrobble is queued for every call that passes the guard, including calls at 90% or
        // more, where no entry is stored.
        TraktManager.queueScrobble(context, positionMs, durationMs)
        val key = itemKey(PlayerManager.mediaType, PlayerManager.tmdbId, PlayerManager.season, PlayerManager.episode)
        // Drop the current entry and anything already (almost) finished
        val items = load(context)
            .filterNot { it.key == key || it.progress >= 90 }
            .toMutableList()

        // At 90% or more the entry is only removed and not added again. Otherwise the new entry
        // goes to index 0.
        if (progress < 90) {
            // When currentStream is null, the stream strings are saved empty, and restorePlayer
            // will later refuse the item because streamUrl is blank.
            val source = PlayerManager.currentStream
            items.add(
                0,
                ContinueWatchingItem(
                    key = key,
                    tmdbId = PlayerManager.tmdbId,
                    mediaType = PlayerManager.mediaType,
                    title = PlayerManager.title,
                    posterUrl = PlayerManager.posterUrl,
                    backdropUrl = PlayerManager.backdropUrl,
                    season = PlayerManager.season,
                    episode = PlayerManager.episode,
                    episodeTitle = PlayerManager.episodeTitle,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    updatedAt = System.currentTimeMillis(),
                    streamUrl = source?.streamUrl.orEmpty(),
                    streamId = source?.id.orEmpty(),
                    streamAddon = source?.addon.orEmpty(),
                    streamFilename = source?.filename.orEmpty(),
                    streamQuality = source?.quality,
                    streamCodec = source?.codec,
                    streamHdr = source?.hdr,
                    streamAudio = source?.audio,
                    streamSource = source?.source,
                    streamType = source?.streamType,
                    streamBrowserFriendly = source?.browserFriendly ?: true,
                    streamRawText = source?.rawText,
                    streamProxyHeaders = source?.proxyHeaders.orEmpty()
                )
            )
        }

        // Keeps the newest 30 by updatedAt and drops the rest, so the stored string stays bounded.
        persist(context, items.sortedByDescending { it.updatedAt }.take(30))
    }

    fun getPosition(context: Context, mediaType: String, tmdbId: Int, season: Int, episode: Int): Long {
        val key = itemKey(mediaType, tmdbId, season, episode)
        // Returns 0 when no stored entry has this key.
        val item = load(context).find { it.key == key } ?: return 0L
        // No resume point when nearly finished or within the last minute
        return if (item.progress < 90 && (item.durationMs <= 0L || item.positionMs < item.durationMs - 60_000L)) {
            // For example, 2,500,000 ms of 3,000,000 ms is 83% and comes before the 2,940,000 ms
            // cutoff, so playback resumes there. A non-positive durationMs skips only the
            // last-minute check.
            item.positionMs
        } else {
            0L
        }
    }

    /**
     * A missing key reads as "[]". Any parse error, even in one element, yields an empty list
     * rather than a partial one.
     */
    fun load(context: Context): List<ContinueWatchingItem> {
        val raw = context
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "[]")
            ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // Missing fields read as "" or 0, so entries stored without stream fields still
                // load. streamBrowserFriendly defaults to true, matching the default used in save.
                ContinueWatchingItem(
                    key = item.optString("key"),
                    tmdbId = item.optInt("tmdbId"),
                    mediaType = item.optString("mediaType"),
                    title = item.optString("title"),
                    posterUrl = item.optString("posterUrl"),
                    backdropUrl = item.optString("backdropUrl"),
                    season = item.optInt("season"),
                    episode = item.optInt("episode"),
                    episodeTitle = item.optString("episodeTitle"),
                    positionMs = item.optLong("positionMs"),
                    durationMs = item.optLong("durationMs"),
                    updatedAt = item.optLong("updatedAt"),
                    streamUrl = item.optString("streamUrl"),
                    streamId = item.optString("streamId"),
                    streamAddon = item.optString("streamAddon"),
                    streamFilename = item.optString("streamFilename"),
                    streamQuality = item.optNullableString("streamQuality"),
                    streamCodec = item.optNullableString("streamCodec"),
                    streamHdr = item.optNullableString("streamHdr"),
                    streamAudio = item.optNullableString("streamAudio"),
                    streamSource = item.optNullableString("streamSource"),
                    streamType = item.optNullableString("streamType"),
                    streamBrowserFriendly = item.optBoolean("streamBrowserFriendly", true),
                    streamRawText = item.optNullableString("streamRawText"),
                    streamProxyHeaders = item.optJSONObject("streamProxyHeaders")?.toStringMap().orEmpty()
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Restores the stored stream first and returns false if that fails. If the details fetch
     * fails, the result is ignored and the stored title and artwork stay in place.
     */
    suspend fun restorePlayerWithFreshMetadata(item: ContinueWatchingItem): Boolean {
        if (!restorePlayer(item)) return false
        // On success, overwrites the stored title and artwork and fills fields that restorePlayer
        // leaves empty or does not set, such as the logo and ratings.
        DetailsRepository().getDetails(item.mediaType, item.tmdbId).onSuccess { details ->
            PlayerManager.title = details.title
            PlayerManager.year = details.year
            PlayerManager.posterUrl = details.poster.orEmpty()
            PlayerManager.backdropUrl = details.backdrop.orEmpty()
            PlayerManager.logoUrl = details.logo.orEmpty()
            PlayerManager.logoTmdbId = details.id
            PlayerManager.runtimeMinutes = details.runtime
            PlayerManager.genres = details.genres
            PlayerManager.certification = details.certification.orEmpty()
            PlayerManager.imdbRating = details.ratings.imdb
            PlayerManager.rottenTomatoesRating = details.ratings.rottenTomatoes
            PlayerManager.tmdbRating = details.ratings.tmdb
            PlayerManager.ratingVotes = details.ratings.votes
        }
        return true
    }

    /**
     * Returns false and leaves PlayerManager untouched when the item has no stream URL.
     */
    fun restorePlayer(item: ContinueWatchingItem): Boolean {
        if (item.streamUrl.isBlank()) return false
        PlayerManager.clearTitleCache()
        PlayerManager.tmdbId = item.tmdbId
        PlayerManager.mediaType = item.mediaType
        PlayerManager.season = item.season
        PlayerManager.episode = item.episode
        PlayerManager.title = item.title
        PlayerManager.posterUrl = item.posterUrl
        PlayerManager.backdropUrl = item.backdropUrl
        // The logo is reset here; only restorePlayerWithFreshMetadata fills it again.
        PlayerManager.logoUrl = ""
        PlayerManager.logoTmdbId = 0
        PlayerManager.episodeTitle = item.episodeTitle
        // Arguments follow StreamSource's constructor order. A blank id falls back to the URL, a
        // blank addon falls back to streamSource or "Last Source", and a blank filename falls back
        // to the title. The lists and nulls stand for data that is never stored.
        val source = StreamSource(
            item.streamId.ifBlank { item.streamUrl },
            item.streamAddon.ifBlank { item.streamSource ?: "Last Source" },
            item.title,
            item.streamFilename.ifBlank { item.title },
            item.streamQuality,
            item.streamCodec,
            item.streamHdr,
            item.streamAudio,
            emptyList(),
            emptyList(),
            null,
            null,
            item.streamSource,
            item.streamUrl,
            item.streamType,
            browserFriendly = item.streamBrowserFriendly,
            rawText = item.streamRawText,
            proxyHeaders = item.streamProxyHeaders
        )
        PlayerManager.currentStream = source
        // The source list becomes just this one restored stream.
        PlayerManager.sources = listOf(source)
        return true
    }

    fun clear(context: Context) {
        // Writes an empty array rather than removing the key, so load returns an empty list.
        persist(context, emptyList())
    }

    /**
     * Null strings passed to JSONObject.put remove the field, so they are simply absent in storage
     * and come back as null through optNullableString.
     */
    private fun persist(context: Context, items: List<ContinueWatchingItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("key", item.key)
                    .put("tmdbId", item.tmdbId)
                    .put("mediaType", item.mediaType)
                    .put("title", item.title)
                    .put("posterUrl", item.posterUrl)
                    .put("backdropUrl", item.backdropUrl)
                    .put("season", item.season)
                    .put("episode", item.episode)
                    .put("episodeTitle", item.episodeTitle)
                    .put("positionMs", item.positionMs)
                    .put("durationMs", item.durationMs)
                    .put("updatedAt", item.updatedAt)
                    .put("streamUrl", item.streamUrl)
                    .put("streamId", item.streamId)
                    .put("streamAddon", item.streamAddon)
                    .put("streamFilename", item.streamFilename)
                    .put("streamQuality", item.streamQuality)
                    .put("streamCodec", item.streamCodec)
                    .put("streamHdr", item.streamHdr)
                    .put("streamAudio", item.streamAudio)
                    .put("streamSource", item.streamSource)
                    .put("streamType", item.streamType)
                    .put("streamBrowserFriendly", item.streamBrowserFriendly)
                    .put("streamRawText", item.streamRawText)
                    .put("streamProxyHeaders", JSONObject(item.streamProxyHeaders))
            )
        }
        // apply writes asynchronously, but the in-memory preferences update at once, so an
        // immediate load sees the new list.
        context
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, array.toString())
            .apply()
    }

    /**
     * A missing or blank value reads as null, which restores the nulls that persist left out.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        optString(name).takeIf { it.isNotBlank() }

    /**
     * Reads every key of the header object as a string value.
     */
    private fun JSONObject.toStringMap(): Map<String, String> =
        keys().asSequence().associateWith { key -> optString(key) }
}
