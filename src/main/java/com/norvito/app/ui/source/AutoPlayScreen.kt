/*
 * Chooses one stream source automatically and hands it to the player. AutoPlayScreen fetches a
 * remote policy and asks SourceViewModel for sources. Each time the sources or loading state
 * change, it drops blocked entries and may wait a short selection window for better providers. It
 * then ranks what remains by provider reliability and quality, writes the chosen stream and the
 * ranked list into PlayerManager, and calls onPlay. The openedPlayer flag stops that handoff from
 * running more than once while this screen stays composed.
 */
package com.norvito.app.ui.source

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvito.app.model.StreamSource
import com.norvito.app.network.serviceUrl
import com.norvito.app.player.PlayerManager
import com.norvito.app.settings.premium.PremiumAccessStore
import com.norvito.app.viewmodel.SourceViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

@Composable
fun AutoPlayScreen(
    tmdbId: Int,
    type: String,
    season: Int,
    episode: Int,
    onPlay: () -> Unit
) {
    val vm: SourceViewModel = viewModel()
    val context = LocalContext.current
    val isPremiumUnlocked = PremiumAccessStore.isUnlocked(context)
    val sources by vm.sources.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Stays false until the first load starts, so the first frame shows the spinner rather than
    // the error text.
    var requested by remember { mutableStateOf(false) }
    var openedPlayer by remember { mutableStateOf(false) }
    // Marks when usable sources first appeared; it is kept across effect restarts so the window is
    // measured once per load, not restarted on every source update.
    var selectionWindowStartedAt by remember { mutableStateOf<Long?>(null) }
    var policy by remember { mutableStateOf(WatchNowPolicy()) }

    // Until this returns, the default policy applies; because policy keys the selection effect, a
    // loaded policy reruns the selection.
    LaunchedEffect(Unit) {
        policy = loadWatchNowPolicy()
    }

    // isPremiumUnlocked is a key, so unlocking premium reloads the sources with the new flag.
    LaunchedEffect(tmdbId, type, season, episode, isPremiumUnlocked) {
        requested = true
        selectionWindowStartedAt = null
        vm.loadSources(type, tmdbId, season, episode, PlayerManager.title, PlayerManager.year, true, isPremiumUnlocked)
    }

    // A change to any key cancels a pending delay and restarts this block, so a load that finishes
    // mid-window is handled at once with loading false.
    LaunchedEffect(sources, loading, openedPlayer, policy) {
        if (openedPlayer || sources.isEmpty()) return@LaunchedEffect
        val preferred = sources.filterNot { source -> source.isTemporarilyBlockedFromAutoPlay(policy) }
        if (preferred.isEmpty()) return@LaunchedEffect
        val startedAt = selectionWindowStartedAt ?: SystemClock.elapsedRealtime().also { selectionWindowStartedAt = it }
        // Example: with a 900 ms window and sources first seen 300 ms ago, remainingMs is 600 and
        // the block waits 600 ms.
        val remainingMs = policy.selectionWindowMs - (SystemClock.elapsedRealtime() - startedAt)
        // While sources are still loading, give better providers a short window to show up
        if (loading && remainingMs > 0L) {
            delay(remainingMs)
        }
        // The first pass leaves out fallback-only providers; they are picked only if nothing else
        // qualifies.
        val reliableSources = preferred.filterNot { source ->
            policy.fallbackOnly.contains(source.autoProviderNumber())
        }
        // When loading is false, the chain below always yields a source, because its last step
        // sorts preferred, which is non-empty.
        val non4kFirst = if (policy.preferNon4k) {
            reliableSources.filterNot { it.isUltraHdForAutoPlay() }
        } else {
            reliableSources
        }
        // Fall back step by step to less preferred sources once loading has finished
        val bestSource = non4kFirst.sortedWith(autoPlayComparator(policy)).firstOrNull()
            ?: if (loading) return@LaunchedEffect
            else reliableSources.sortedWith(autoPlayComparator(policy)).firstOrNull()
            ?: preferred.filterNot { source -> policy.preferNon4k && source.isUltraHdForAutoPlay() }.sortedWith(autoPlayComparator(policy)).firstOrNull()
            ?: preferred.sortedWith(autoPlayComparator(policy)).firstOrNull()
        // Set before the handoff so the restart it triggers returns at the first check.
        openedPlayer = true
        PlayerManager.currentStream = bestSource
        PlayerManager.autoFallbackEnabled = true
        // The list keeps fallback-only and 4K entries, in rank order, unlike the first-pass
        // candidates.
        PlayerManager.sources = preferred.sortedWith(autoPlayComparator(policy))
        PlayerManager.tmdbId = tmdbId
        PlayerManager.mediaType = type
        PlayerManager.season = season
        PlayerManager.episode = episode
        onPlay()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner also stays after the handoff, so the error text never flashes before
        // navigation.
        if (loading || !requested || openedPlayer) {
            CircularProgressIndicator(color = Color.White)
            Spacer(Modifier.height(14.dp))
            Text("Finding best source...", color = Color.White.copy(alpha = 0.78f))
        } else {
            // Reached only when loading ended with no source opened, either because none arrived
            // or because all were blocked.
            Text(error ?: "No playable sources found", color = Color.White.copy(alpha = 0.82f))
        }
    }
}

/**
 * Any failure, including timeouts of 2.5 s on connect or read, bad HTTP status or malformed JSON,
 * yields the default policy.
 */
private suspend fun loadWatchNowPolicy(): WatchNowPolicy = withContext(Dispatchers.IO) {
    try {
        val connection = URL(serviceUrl("https://config.example/api/watch-now-config")).openConnection() as HttpURLConnection
        connection.connectTimeout = 2500
        connection.readTimeout = 2500
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        // Released on a failed read too.
        val body = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val json = JSONObject(body)
        // A missing or empty array falls back to the default for that field, so the config cannot
        // set a list to empty.
        WatchNowPolicy(
            priority = json.intList("priority").ifEmpty { WatchNowPolicy().priority },
            fallbackOnly = json.intList("fallbackOnly").toSet().ifEmpty { WatchNowPolicy().fallbackOnly },
            blocked = json.intList("blocked").toSet().ifEmpty { WatchNowPolicy().blocked },
            selectionWindowMs = json.optLong("androidSelectionWindowMs", 900L),
            preferNon4k = json.optBoolean("preferNon4k", true)
        )
    } catch (e: Exception) {
        WatchNowPolicy()
    }
}

private fun JSONObject.intList(key: String): List<Int> {
    val array = optJSONArray(key) ?: return emptyList()
    // Elements that are not integers become 0.
    return (0 until array.length()).map { array.optInt(it) }
}

/**
 * Higher reliability wins; ties are broken by the quality tier.
 */
private fun autoPlayComparator(policy: WatchNowPolicy): Comparator<StreamSource> = compareByDescending<StreamSource> {
    policy.autoReliabilityScore(it)
}.thenByDescending { it.autoQualityScore() }

private fun StreamSource.isTemporarilyBlockedFromAutoPlay(policy: WatchNowPolicy): Boolean {
    // A source is blocked if its provider number is listed in blocked or if any of its text fields
    // mention 4khdhub.
    val normalized = "$addon ${source.orEmpty()} $title $filename".lowercase()
    return autoProviderNumber()?.let { policy.blocked.contains(it) } == true ||
        normalized.contains("4khdhub")
}

private fun StreamSource.isUltraHdForAutoPlay(): Boolean {
    val normalized = "${quality.orEmpty()} $title $filename ${rawText.orEmpty()}".lowercase()
    // "2160" matches anywhere, but "4k" must stand alone: "movie.4k.mkv" matches, "4khdhub" does
    // not.
    return normalized.contains("2160") || Regex("(^|[^a-z0-9])4k([^a-z0-9]|$)").containsMatchIn(normalized)
}

// Fallback-only providers rank lowest, prioritized providers highest in list order
private fun WatchNowPolicy.autoReliabilityScore(source: StreamSource): Int {
    val providerNumber = source.autoProviderNumber()
    val priorityIndex = providerNumber?.let { priority.indexOf(it) } ?: -1
    return when {
        // Fallback is checked first, so a provider in both lists scores 100. With priority [3, 7,
        // 1], provider 3 scores 1030, 7 scores 1020 and 1 scores 1010, while an unlisted or
        // unnumbered source scores 500.
        fallbackOnly.contains(providerNumber) -> 100
        priorityIndex >= 0 -> 1000 + ((priority.size - priorityIndex) * 10)
        else -> 500
    }
}

/**
 * Takes the first "premium source N" match, ignoring case, searching source, addon, title and
 * filename in that order; "Premium Source 12" gives 12, and no match gives null.
 */
private fun StreamSource.autoProviderNumber(): Int? {
    val normalized = "${source.orEmpty()} $addon $title $filename"
    return Regex("premium source\\s+(\\d+)", RegexOption.IGNORE_CASE)
        .find(normalized)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
}

/**
 * Only the quality field counts, from 4 for 2160/4K down to 0 for an unknown quality.
 */
private fun StreamSource.autoQualityScore(): Int {
    val normalized = quality.orEmpty().lowercase()
    return when {
        normalized.contains("2160") || normalized.contains("4k") -> 4
        normalized.contains("1080") -> 3
        normalized.contains("720") -> 2
        normalized.contains("480") -> 1
        else -> 0
    }
}
