/*
 * Lists the playable stream sources for one movie or episode and hands the chosen one to playback.
 * SourceScreen asks SourceViewModel to load sources, hides premium-numbered entries unless premium
 * is unlocked, splits the rest into ranked tabs, sorts the open tab and renders one card per
 * source under a hero banner. Both the banner and the click path share state through
 * PlayerManager: the banner reads title, artwork and ratings from it, and a click writes the
 * chosen stream, the sorted tab list and the media ids into it before routing. Routing picks one
 * of three targets: a browser intent for embed links, an external video player when preferences
 * ask for one and it starts, or the in-app "player" route.
 */
package com.norvito.app.ui.source

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.norvito.app.R
import com.norvito.app.model.StreamSource
import com.norvito.app.player.PlayerManager
import com.norvito.app.settings.playback.PlaybackPreferencesStore
import com.norvito.app.settings.premium.PremiumAccessStore
import com.norvito.app.viewmodel.SourceViewModel
import kotlinx.coroutines.launch

/**
 * Builds the source list for the given media id, type and episode, and turns each card click into
 * a playback hand-off.
 */
@Composable
fun SourceScreen(
    navController: NavController, 
    tmdbId: Int, 
    type: String, 
    season: Int, 
    episode: Int,
) {
    val viewModel: SourceViewModel = viewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sources by viewModel.sources.collectAsStateWithLifecycle()
    val isLoading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val scanStatus by viewModel.scanStatus.collectAsStateWithLifecycle()
    // Read again on each recomposition; it is also a key of the load effect, so unlocking premium
    // reloads the list with premium sources allowed.
    val premiumUnlocked = PremiumAccessStore.isUnlocked(context)
    // Blank PlayerManager values become null, so the view model gets no title or year at all
    // rather than empty text.
    val sourceTitle = PlayerManager.title.takeIf { it.isNotBlank() }
    val sourceYear = PlayerManager.year.takeIf { it.isNotBlank() }

    // Any change to these keys cancels the running load and starts a new one with the new
    // arguments.
    LaunchedEffect(tmdbId, type, season, episode, sourceTitle, sourceYear, premiumUnlocked) {
        viewModel.loadSources(
            type = type,
            id = tmdbId,
            season = season,
            episode = episode,
            title = sourceTitle,
            year = sourceYear,
            premiumUnlocked = premiumUnlocked
        )
    }
    
    // Filter Logic
    val visibleSources = sources.filter { source ->
        val providerNumber = sourceProviderNumber(source)
        // Unnumbered sources always pass, while numbered ones pass only with premium unlocked and
        // a number from 1 to 27. For example, "Premium Source 3" is hidden while locked, and
        // "Premium Source 30" is hidden even when unlocked.
        providerNumber == null || (premiumUnlocked && providerNumber in ANDROID_PROVIDER_NUMBERS)
    }
    // Tabs are ranked by the fixed numbers below, and equal ranks fall back to alphabetical order,
    // so the two names sharing rank 4 come out alphabetically. Any unknown tab name ranks 20 and
    // lands after all the listed ones.
    val addonNames = visibleSources.map { sourceTabName(it) }.distinct().sortedWith(
        compareBy<String> {
            when (it) {
                "Premium Sources" -> 0
                "Premium Stremio" -> 1
                "Torrentio" -> 2
                "MediaFusion" -> 3
                "Comet" -> 4
                "Peerflix" -> 4
                "Stremz" -> 5
                "AIO Streams" -> 6
                else -> 20
            }
        }.thenBy { it }
    )
    // Starts as null, so on the first frame no tab filter applies and every visible source is
    // listed until the effect below picks a tab.
    var selectedAddon by remember { mutableStateOf<String?>(null) } 
    // Keyed on the tab list's contents. It keeps the user's tab while that tab still exists and
    // otherwise moves to the first-ranked tab, or to null when there are no sources.
    LaunchedEffect(addonNames) { 
        if (selectedAddon == null || selectedAddon !in addonNames) {
            selectedAddon = addonNames.firstOrNull()
        }
    }
    var sortKey by remember { mutableStateOf("Recommended") }
    // Recommended orders a tab by reliability score first, then browser-friendly sources, then
    // higher quality. For example, a 720p source from provider 3 (1300) sorts above a 4K source
    // with no provider number (500). The other SortMenu keys sort by that one score, highest first.
    val filteredSources = visibleSources
        .filter { if (selectedAddon == null) true else sourceTabName(it) == selectedAddon }
        .sortedWith(
            when (sortKey) {
                "Quality" -> compareByDescending { getQualityScore(it.quality) }
                "Size" -> compareByDescending { getSizeScore(it.size) }
                "Language" -> compareByDescending { downloadLanguageScore(it) }
                "Seeders" -> compareByDescending { it.seeders ?: 0 }
                else -> compareByDescending<StreamSource> { sourceReliabilityScore(it) }
                    .thenByDescending { it.browserFriendly }
                    .thenByDescending { getQualityScore(it.quality) }
            }
        )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .background(Color.Black)
            .then(if (isLoading) Modifier else Modifier.verticalScroll(rememberScrollState()))
    ) {
        Spacer(modifier = Modifier.height(8.dp))
        SourceMiniHero(
            mediaType = type,
            season = season,
            episode = episode,
            sourceCount = visibleSources.size,
            onBack = { navController.popBackStack() }
        )

        Spacer(modifier = Modifier.height(8.dp))

        if (addonNames.isNotEmpty()) {
            // Falls back to the first tab to cover the frame before the effect has set a
            // selection.
            AddonTabs(addonNames, selectedAddon ?: addonNames.first()) { selectedAddon = it }
            Spacer(modifier = Modifier.height(8.dp))
            Box(modifier = Modifier.padding(horizontal = 20.dp)) {
                SortMenu(sortKey) { sortKey = it }
            }
        }

        // Loading takes precedence over an error, and an error takes precedence over the empty
        // message. The empty check uses all visible sources, not only the open tab.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .heightIn(min = 240.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    PulsingDebflixMark()
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(scanStatus, color = Color.White.copy(alpha = 0.78f), fontSize = 14.sp)
                }
            }
        } else if (error != null) {
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp), contentAlignment = Alignment.Center) {
                Text(error ?: "Unknown Error", color = Color.Red)
            }
        } else if (visibleSources.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp), contentAlignment = Alignment.Center) { 
                Text("No Sources Found", color = Color.White, fontSize = 18.sp) 
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // groupBy keeps the sorted order inside each group and orders the groups by their
                // first element. It normally yields one group, but all tabs show here while no tab
                // is selected.
                val groupedSources = filteredSources.groupBy { sourceTabName(it) }

                groupedSources.forEach { (groupName, groupSources) ->
                    SourceProviderHeader(groupName)
                    // The secondary action runs in the screen's coroutine scope and is offered
                    // only when isDirectDownloadable returns true for the source.
                    groupSources.forEach { source ->
                        SourceCard(
                            source = source,
                            onClick = {
                                PlayerManager.sourceClickAtNanos = SystemClock.elapsedRealtimeNanos()
                                android.util.Log.i(
                                    "DebflixPlaybackTiming",
                                    "source_click provider=${source.source ?: source.addon} url=${source.streamUrl.take(180)}"
                                )
                                viewModel.releaseForPlayback(source)
                                Coil.imageLoader(context).memoryCache?.clear()
                                openSource(source, filteredSources, tmdbId, type, season, episode, navController, context)
                            },
                            onSecondaryClick = {
                                scope.launch { checkDownloadSource(context, source) }
                            },
                            showSecondary = isDirectDownloadable(source)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Scales the app logo back and forth between 0.88 and 1.04, 700 ms each way, for as long as
 * loading shows it.
 */
@Composable
private fun PulsingDebflixMark() {
    val pulse = rememberInfiniteTransition(label = "source-logo-pulse")
    val scale by pulse.animateFloat(
        initialValue = 0.88f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 700),
            repeatMode = RepeatMode.Reverse
        ),
        label = "source-logo-scale"
    )
    Image(
        painter = painterResource(id = R.drawable.debflix_logo),
        contentDescription = "Debflix",
        modifier = Modifier
            .size(62.dp)
            .scale(scale)
    )
}

@Composable
private fun SourceProviderHeader(name: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Writes the playback context into PlayerManager before routing, so the embed path, the external
 * path and the in-app path all leave it set. Fallback is turned off, the episode title and logo
 * URL are cleared, and the title is replaced only when it is blank.
 */
private fun openSource(
    source: StreamSource,
    visibleSources: List<StreamSource>,
    mediaId: Int,
    type: String,
    season: Int,
    episode: Int,
    navController: NavController,
    context: android.content.Context
) {
    PlayerManager.logoUrl = ""
    PlayerManager.currentStream = source
    PlayerManager.autoFallbackEnabled = false
    PlayerManager.sources = visibleSources
    PlayerManager.tmdbId = mediaId
    PlayerManager.mediaType = type
    PlayerManager.season = season
    PlayerManager.episode = episode
    if (PlayerManager.title.isBlank()) PlayerManager.title = source.title
    PlayerManager.episodeTitle = ""

    val streamUrl = source.streamUrl
    // Matching is case-insensitive substring search anywhere in the URL, so a query parameter
    // holding ".mp4" also counts as native.
    val isNativePlayable = streamUrl.contains(".m3u8", true) ||
        streamUrl.contains(".mp4", true) ||
        streamUrl.contains("/api/proxy", true) ||
        streamUrl.contains("/api/movix-hls-proxy", true) ||
        streamUrl.contains("/api/vidking-hls-proxy", true) ||
        streamUrl.contains("/api/hdstream4u-proxy", true) ||
        streamUrl.contains("/api/hls-proxy", true) ||
        streamUrl.contains("/api/provider8-play/", true) ||
        streamUrl.contains("/api/android-provider8-worker-v3", true)
    // A native match overrides the embed type. For example, a source typed "Embed" whose URL ends
    // in ".m3u8" still goes to a player and not to the browser.
    val isEmbed = !isNativePlayable && (source.streamType.equals("Embed", true) || streamUrl.contains("peachify", true))

    if (isEmbed) {
        // Hands the URL to any app that accepts ACTION_VIEW and returns without navigating. If the
        // start throws, a short toast appears and the screen stays put.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl)))
        }.onFailure {
            Toast.makeText(context, "Cannot open embed link", Toast.LENGTH_SHORT).show()
        }
        return
    }

    // Either preference is enough to try an external player first.
    val wantsExternal = PlaybackPreferencesStore.alwaysExternal(context) ||
        PlaybackPreferencesStore.defaultPlayer(context) == "External"
    // Because of short-circuiting, the external player is tried only when it is wanted. A false
    // result, from a blank URL or a failed start, falls through to the in-app player route.
    if (!(wantsExternal && openExternalPlayer(context, source))) {
        navController.navigate("player")
    }
}

private fun shouldPreferExternalPlayer(source: StreamSource): Boolean {
    val haystack = "${source.addon} ${source.source.orEmpty()} ${source.title} ${source.filename}".lowercase()
    return haystack.contains("premium source 1") ||
        haystack.contains("premium source 5") ||
        haystack.contains("premium source 9") ||
        haystack.contains("premium source 11") ||
        haystack.contains("cinefreak") ||
        haystack.contains("dahmer") ||
        haystack.contains("vidlink") ||
        haystack.contains("vidking") ||
        haystack.contains("4khdhub") ||
        source.streamType.equals("External", true) ||
        !source.browserFriendly
}

/**
 * Returns true only when startActivity did not throw. It uses NEW_TASK because the context may not
 * be an Activity. The "title" extra uses the filename, or the title when the filename is blank.
 */
private fun openExternalPlayer(context: android.content.Context, source: StreamSource): Boolean {
    if (source.streamUrl.isBlank()) return false
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(source.streamUrl), "video/*")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("title", source.filename.ifBlank { source.title })
    }
    return try {
        context.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Reads title, year, artwork and ratings straight from PlayerManager, so the hero reflects
 * whatever PlayerManager held when the screen was composed.
 */
@Composable
private fun SourceMiniHero(
    mediaType: String,
    season: Int,
    episode: Int,
    sourceCount: Int,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val backdropUrl = PlayerManager.backdropUrl
    val logoUrl = PlayerManager.logoUrl
    // Remembered per URL, so a request is rebuilt only when the backdrop changes. The custom cache
    // keys keep this 1080x360 inexact decode apart from other cached sizes of the same image.
    val backdropRequest = remember(backdropUrl) {
        ImageRequest.Builder(context)
            .data(backdropUrl)
            .size(1080, 360)
            .precision(Precision.INEXACT)
            .crossfade(false)
            .allowHardware(true)
            .memoryCacheKey("source-hero-$backdropUrl")
            .diskCacheKey("source-hero-$backdropUrl")
            .build()
    }
    val logoRequest = remember(logoUrl) {
        ImageRequest.Builder(context)
            .data(logoUrl)
            .size(420, 120)
            .precision(Precision.INEXACT)
            .crossfade(false)
            .allowHardware(true)
            .build()
    }
    val movieTitle = PlayerManager.title.ifBlank { "Sources" }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF151515)),
        contentAlignment = Alignment.TopStart
    ) {
        // A blank backdrop skips the image, leaving the dark fill under the gradient.
        if (backdropUrl.isNotBlank()) {
            AsyncImage(
                model = backdropRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // The gradient darkens toward the bottom so the white title and pills stay readable over
        // any backdrop.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.08f),
                    0.52f to Color.Black.copy(alpha = 0.28f),
                    1f to Color.Black.copy(alpha = 0.96f)
                )
            )
        )
        Box(
            modifier = Modifier
                .padding(14.dp)
                .size(42.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.58f))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Text("‹", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Light)
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(18.dp)
        ) {
            if (logoUrl.isNotBlank()) {
                AsyncImage(
                    model = logoRequest,
                    contentDescription = movieTitle,
                    modifier = Modifier.widthIn(max = 210.dp).heightIn(max = 54.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = movieTitle,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            // TV episodes get zero-padded numbers: season 1, episode 5 gives "S01  E05", and 123
            // stays "123". Otherwise the year is used, and with neither the whole pill row,
            // including certification and runtime, is skipped.
            val metaLine = if (mediaType == "tv" && episode > 0) "S${season.toString().padStart(2, '0')}  E${episode.toString().padStart(2, '0')}" else PlayerManager.year.takeIf { it.isNotBlank() }
            if (metaLine != null) {
                Spacer(modifier = Modifier.height(7.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    HeroPill(metaLine)
                    PlayerManager.certification?.takeIf { it.isNotBlank() }?.let { HeroPill(it) }
                    // Runtime minutes split into hours and remainder: 135 gives "2h 15m" and 45
                    // gives "0h 45m".
                    PlayerManager.runtimeMinutes?.let { HeroPill("${it / 60}h ${it % 60}m") }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // Ratings use one decimal through String.format with the default locale. The TMDB
                // rating is hidden when it is zero or negative.
                PlayerManager.imdbRating?.let { HeroRating("IMDb", String.format("%.1f", it), Color(0xFFF5C518)) }
                PlayerManager.rottenTomatoesRating?.let { HeroRating("RT", "$it%", Color(0xFFFA3347)) }
                PlayerManager.tmdbRating?.takeIf { it > 0 }?.let { HeroRating("TMDB", String.format("%.1f", it), Color(0xFF01B4E4)) }
                if (sourceCount > 0) HeroPill("$sourceCount sources")
            }
        }
    }
}

@Composable
private fun HeroPill(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(50.dp))
            .padding(horizontal = 9.dp, vertical = 5.dp),
        color = Color.White.copy(alpha = 0.90f),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun HeroRating(label: String, value: String, color: Color) {
    Row(
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50.dp))
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Black)
        Text(value, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The first matching tier wins, so "4K 1080p" scores 400. A null or unrecognized quality scores 0
 * and sorts last under the quality sort.
 */
private fun getQualityScore(quality: String?): Int {
    val q = quality?.lowercase() ?: ""
    return when {
        q.contains("2160") || q.contains("4k") -> 400
        q.contains("1080") -> 300
        q.contains("720") -> 200
        q.contains("480") -> 100
        else -> 0
    }
}

/**
 * Converts the first "<number> GB|MB" found to megabytes: "1.5 GB" gives 1536 and "700MB" gives
 * 700. Other units or no match give 0.
 */
private fun getSizeScore(size: String?): Int {
    val regex = Regex("(\\d+(?:\\.\\d+)?)\\s*(gb|mb)", RegexOption.IGNORE_CASE)
    val text = size.orEmpty()
    val match = regex.find(text) ?: return 0
    val value = match.groupValues[1].toDoubleOrNull() ?: return 0
    val unit = match.groupValues[2].lowercase()
    return if (unit == "gb") (value * 1024).toInt() else value.toInt()
}

private fun isPremiumSource(source: StreamSource): Boolean {
    val text = "${source.addon} ${source.source ?: ""} ${source.title} ${source.filename}".lowercase()
    return text.contains("premium source") ||
        text.contains("vidlink") ||
        text.contains("vidking") ||
        text.contains("ctg") ||
        text.contains("movix") ||
        text.contains("cinefreak") ||
        text.contains("cinemm") ||
        text.contains("4khdhub") ||
        text.contains("dahmer") ||
        text.contains("desiflix") ||
        text.contains("notorrent")
}

/**
 * Checks run in order and the first hit names the tab, so a premium-numbered source is always
 * "Premium Sources" even if it also names a later addon. With no hit, the name is the non-blank
 * source field, else the addon.
 */
private fun sourceTabName(source: StreamSource): String {
    val lower = "${source.source.orEmpty()} ${source.addon} ${source.title} ${source.filename}".lowercase()
    val providerNameMatch = Regex("premium source\\s+\\d+", RegexOption.IGNORE_CASE).containsMatchIn(lower)
    if (
        providerNameMatch ||
        lower.contains("desiflix") ||
        lower.contains("movieblast") ||
        lower.contains("vegamovies") ||
        lower.contains("hindmoviez") ||
        lower.contains("moviesmod") ||
        lower.contains("hdghartv") ||
        lower.contains("playimdb") ||
        lower.contains("cinemm")
    ) return "Premium Sources"
    if (
        lower.contains("flix-streams") ||
        lower.contains("webstreamr") ||
        (lower.contains("hdhub") && !lower.contains("4khdhub"))
    ) return "Premium Stremio"
    if (lower.contains("torrentio")) return "Torrentio"
    if (lower.contains("mediafusion")) return "MediaFusion"
    if (lower.contains("comet")) return "Comet"
    if (lower.contains("peerflix")) return "Peerflix"
    if (lower.contains("stremz")) return "Stremz"
    if (lower.contains("aio streams") || lower.contains("aiostreams")) return "AIO Streams"
    return source.source?.takeIf { it.isNotBlank() } ?: source.addon
}

/**
 * Takes the first "premium source N" found, searching source, addon, title and filename in that
 * order, case-insensitively. "Premium Source 07" gives 7, and digits too large for an Int give
 * null.
 */
private fun sourceProviderNumber(source: StreamSource): Int? {
    val haystack = "${source.source.orEmpty()} ${source.addon} ${source.title} ${source.filename}"
    val explicit = Regex("premium source\\s+(\\d+)", RegexOption.IGNORE_CASE).find(haystack)
    return explicit?.groupValues?.getOrNull(1)?.toIntOrNull()
}

private val ANDROID_PROVIDER_NUMBERS = setOf(
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27
)

/**
 * There are two bands: 1240–1360 for the favored numbers and 860–900 for the rest. Numbers 1, 5,
 * 6, 10, 17, 18 and 23–25, along with unnumbered sources, all get 500, so they tie and keep their
 * quality tiebreak.
 */
private fun sourceReliabilityScore(source: StreamSource): Int {
    return when (sourceProviderNumber(source)) {
        27 -> 1360
        26 -> 1350
        3 -> 1300
        9 -> 1290
        2 -> 1280
        8 -> 1270
        19 -> 1260
        7 -> 1250
        21 -> 1245
        22 -> 1244
        15 -> 1243
        14 -> 1242
        12 -> 1240
        20 -> 900
        11 -> 890
        13 -> 880
        16 -> 870
        4 -> 860
        else -> 500
    }
}
