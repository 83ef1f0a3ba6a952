/*
 * Stub server: a small working stand-in, on 127.0.0.1, for the services the app calls and that
 * cannot be reached here: the catalog (home rows, search, details, logos), the source scrapers
 * (api/streams, the provider endpoints and the cinefreak resolver), the media and image hosts, the
 * watch-now config, the app-update service and the Trakt integration (a sign-in service: a plain
 * stand-in that issues its own device codes and tokens). The premium licence check always refuses.
 * Every answer is computed from the request and the data in catalog.json (watch-now.json for the
 * watch-now policy). Test and start scope only: `StubServer.start()` in a test, or run the class.
 */
package com.norvito.app.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvito.app.network.SERVICE_ORIGIN_PROPERTY
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Serves every path through one loopback HttpServer context. handle turns each exchange into a
 * StubRequest, records it for requests(), waits for latency, and then route picks a handler by
 * path; any exception a handler throws becomes a JSON 500. Image, media, embed and download links
 * all begin with the origin that start stores. The catalog is read lazily on first use, and its
 * asOf date, not the real clock, decides what counts as released or aired. Device codes and tokens
 * live only in memory for the life of the process.
 */
data class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
)

object StubServer {
    private val gson = Gson()
    private val catalog: Catalog by lazy { gson.fromJson(resource("catalog.json").decodeToString(), Catalog::class.java) }
    private val asOf: LocalDate by lazy { LocalDate.parse(catalog.asOf) }
    private val recorded = CopyOnWriteArrayList<StubRequest>()
    private val counter = AtomicInteger()
    private val devicePolls = ConcurrentHashMap<String, Int>()
    private val tokens = ConcurrentHashMap<String, String>()

    @Volatile
    private var origin: String? = null

    /** How long to hold each answer, in ms; tests set it to make answers arrive out of order. */
    @Volatile
    var latency: (StubRequest) -> Long = { 0L }

    /** Endpoints that serve one provider's sources, as the provider number they stand for. */
    private val providerPaths = mapOf(
        "/api/android-provider8" to "8",
        "/api/android-playimdb" to "20",
        "/api/videasy" to "3",
        "/api/desiflix" to "18",
        "/api/vegamovies" to "7",
    )

    /** Starts once (later calls return the same origin) on 127.0.0.1 at a free port; sets [SERVICE_ORIGIN_PROPERTY]. */
    @Synchronized
    fun start(): String {
        origin?.let {
            System.setProperty(SERVICE_ORIGIN_PROPERTY, it)
            return it
        }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-server").apply { isDaemon = true } }
        server.start()
        val started = "http://127.0.0.1:${server.address.port}"
        System.setProperty(SERVICE_ORIGIN_PROPERTY, started)
        origin = started
        return started
    }

    fun requests(): List<StubRequest> = recorded.toList()

    fun clearRequests() = recorded.clear()

    @JvmStatic
    fun main(args: Array<String>) {
        println("Stub server at ${start()}")
        Thread.currentThread().join()
    }

    private class Reply(
        val status: Int,
        val type: String,
        val bytes: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    private fun handle(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val request = StubRequest(
                method = exchange.requestMethod.uppercase(),
                path = uri.path,
                query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
                },
                headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") },
                body = exchange.requestBody.readBytes().decodeToString(),
            )
            recorded += request
            Thread.sleep(latency(request))
            val reply = runCatching { route(request) }.getOrElse { json(mapOf("error" to (it.message ?: "Server error")), 500) }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            exchange.responseHeaders.set("Content-Type", reply.type)
            if (request.method == "HEAD") {
                exchange.responseHeaders.set("Content-Length", reply.bytes.size.toString())
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
                exchange.responseBody.write(reply.bytes)
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(request: StubRequest): Reply {
        val path = request.path.trimEnd('/')
        val query = request.query
        return when {
            path == "/api/home" -> json(home())
            path == "/api/search" -> json(search(query["query"].orEmpty()))
            path == "/api/details" -> details(query)
            path.startsWith("/api/tmdb/") && path.endsWith("/images") -> images(path.split('/'))
            path == "/api/streams" -> json(streams(query, query["provider"] ?: "addons", request.headers))
            path in providerPaths -> json(streams(query, providerPaths.getValue(path), request.headers))
            path == "/api/providers/cinefreak/generate" -> json(generate(query["id"].orEmpty()))
            path == "/api/premium/validate" && request.method == "POST" -> json(validatePremium(request.body))
            path == "/api/watch-now-config" -> Reply(200, JSON, resource("watch-now.json"))
            path == "/api/app-version" -> json(appVersion())
            path.startsWith("/downloads/") -> download(path.substringAfter("/downloads/"))
            path == "/api/image" -> png(query["path"].orEmpty().trimStart('/'))
            // The size segment, such as w500, is dropped, so every size of an image path gives the
            // same 32×48 PNG, unlike the image host, which scales to the requested width.
            path.startsWith("/t/p/") -> png(path.substringAfter("/t/p/").substringAfter('/'))
            path.startsWith("/media/") -> media(path.substringAfter("/media/"), request.headers["range"])
            path.startsWith("/embed/") -> embed(path.substringAfter("/embed/"))
            path.startsWith("/api/integrations/trakt/") -> trakt(request, path.substringAfter("/api/integrations/trakt/"))
            else -> notFound("No service at ${request.path}")
        }
    }

    // ---- catalog ----

    private fun home(): Map<String, List<Map<String, Any?>>> {
        val released = catalog.titles.filter { date(it.releaseDate) <= asOf }
        val movies = released.filter { it.type == "movie" }
        val shows = released.filter { it.type == "tv" }
        // The app reads the Bollywood and provider rows as movies, so they hold released movies only.
        fun onProvider(name: String) = movies.filter { title ->
            title.providers.any { id -> catalog.providers.firstOrNull { it.id == id }?.name == name }
        }.sortedByDescending { it.popularity }
        fun airing(days: Long) = shows.filter { show ->
            show.episodes().any { it.airDate != null && date(it.airDate) in asOf..asOf.plusDays(days) }
        }
        return linkedMapOf(
            "trendingMovies" to movies.sortedByDescending { it.popularity },
            "trendingTv" to shows.sortedByDescending { it.popularity },
            "trendingBollywood" to movies.filter { it.language == "hi" }.sortedByDescending { it.popularity },
            "netflix" to onProvider("Netflix"),
            "primeVideo" to onProvider("Prime Video"),
            "appleTvPlus" to onProvider("Apple TV+"),
            "hulu" to onProvider("Hulu"),
            "popularMovies" to movies.sortedByDescending { it.ratings.votes() },
            "nowPlaying" to movies.filter { date(it.releaseDate) > asOf.minusDays(60) },
            "upcoming" to catalog.titles.filter { it.type == "movie" && date(it.releaseDate) > asOf },
            "topRatedMovies" to movies.sortedByDescending { it.ratings.tmdb() },
            "popularTv" to shows.sortedByDescending { it.ratings.votes() },
            "topRatedTv" to shows.sortedByDescending { it.ratings.tmdb() },
            "airingToday" to airing(0),
            "onTheAir" to airing(7),
        ).mapValues { (_, titles) ->
            titles.map {
                mapOf(
                    (if (it.type == "tv") "name" else "title") to it.title,
                    "id" to it.id,
                    "poster_path" to "/poster/${it.id}.png",
                    "backdrop_path" to "/backdrop/${it.id}.png",
                    "overview" to it.overview,
                    "vote_average" to it.ratings.tmdb(),
                )
            }
        }
    }

    private fun search(query: String): List<Map<String, Any?>> {
        if (query.isBlank()) return emptyList()
        return catalog.titles.filter { it.title.contains(query.trim(), ignoreCase = true) }
            .sortedByDescending { it.popularity }
            .map {
                mapOf(
                    "id" to it.id, "type" to it.type, "title" to it.title, "year" to it.releaseDate.take(4),
                    "poster" to image("/poster/${it.id}.png"), "backdrop" to image("/backdrop/${it.id}.png"),
                    "overview" to it.overview, "rating" to it.ratings.tmdb(),
                    "originalLanguage" to it.language, "originCountry" to it.country,
                )
            }
    }

    private fun details(query: Map<String, String>): Reply {
        val title = find(query["type"], query["id"]) ?: return notFound("Unknown title")
        val seasonNumber = query["season"]?.toIntOrNull() ?: 1
        val season = title.seasons?.let { seasons -> seasons.firstOrNull { it.number == seasonNumber } ?: return notFound("Unknown season") }
        val episodes = title.episodes()
        val aired = episodes.filter { it.airDate != null && date(it.airDate) <= asOf }
        val related = catalog.titles.filter { it.type == title.type && it.id != title.id }
        fun items(list: List<Title>) = list.map { mapOf("id" to it.id, "title" to it.title, "poster" to image("/poster/${it.id}.png")) }
        val body = linkedMapOf<String, Any?>(
            "id" to title.id, "type" to title.type, "title" to title.title, "originalTitle" to title.title,
            "overview" to title.overview, "poster" to image("/poster/${title.id}.png"),
            "backdrop" to image("/backdrop/${title.id}.png"),
            "logo" to title.logos.firstOrNull()?.let { image(logoPath(title, it)) },
            "year" to title.releaseDate.take(4), "runtime" to title.runtime, "genres" to title.genres,
            "certification" to title.certification, "ratings" to title.ratings, "trailer" to title.trailer,
            "availableOn" to catalog.providers.filter { it.id in title.providers }.map {
                mapOf("id" to it.id, "name" to it.name, "logo" to image("/provider/${it.id}.png"))
            },
            "cast" to title.cast.map { member -> member.deepCopy().also { copy ->
                copy.get("profile")?.takeIf { it.isJsonPrimitive }?.let { copy.addProperty("profile", image(it.asString)) }
            } },
            "similar" to items(related.filter { other -> other.genres.any { it in title.genres } }),
            "recommendations" to items(related.sortedByDescending { it.ratings.tmdb() }),
            "seasons" to title.seasons.orEmpty().map {
                mapOf(
                    "id" to title.id * 100 + it.number, "seasonNumber" to it.number, "name" to "Season ${it.number}",
                    "episodeCount" to it.episodes.size, "poster" to image("/season/${title.id}-${it.number}.png"),
                    "airDate" to it.episodes.firstOrNull()?.airDate,
                )
            },
            "episodes" to episodes.filter { it.season == season?.number }.map { episodeJson(title, it) },
        )
        if (title.type == "tv") {
            body += mapOf(
                "status" to if (aired.size < episodes.size) "Returning Series" else "Ended",
                "firstAirDate" to title.releaseDate, "lastAirDate" to aired.lastOrNull()?.airDate,
                "numberOfSeasons" to title.seasons.orEmpty().size, "numberOfEpisodes" to episodes.size,
                "nextEpisode" to (episodes - aired.toSet()).firstOrNull()?.let { episodeJson(title, it) },
                "lastEpisode" to aired.lastOrNull()?.let { episodeJson(title, it) },
            )
        } else {
            body["status"] = if (date(title.releaseDate) <= asOf) "Released" else "Post Production"
        }
        return json(body)
    }

    private fun episodeJson(title: Title, episode: EpisodeData) = mapOf(
        "id" to title.id * 10_000 + episode.season * 100 + episode.number, "episodeNumber" to episode.number,
        "seasonNumber" to episode.season, "name" to episode.name, "overview" to episode.overview,
        "runtime" to episode.runtime, "airDate" to episode.airDate, "voteAverage" to episode.rating,
        "still" to image("/still/${title.id}-${episode.season}-${episode.number}.png"),
    )

    private fun images(parts: List<String>): Reply {
        // parts: "", "api", "tmdb", type, id, "images"
        val title = find(parts.getOrNull(3), parts.getOrNull(4)) ?: return notFound("Unknown title")
        return json(mapOf("logos" to title.logos.map { mapOf("file_path" to logoPath(title, it), "iso_639_1" to it) }))
    }

    private fun logoPath(title: Title, language: String) = "/logo/${title.id}-$language.png"

    // ---- sources ----

    private fun streams(query: Map<String, String>, provider: String, headers: Map<String, String>): Map<String, Any> {
        val none = mapOf("streams" to emptyList<Any>())
        val title = find(query["type"], query["id"]) ?: return none
        val season = query["season"]?.toIntOrNull() ?: 0
        val episode = query["episode"]?.toIntOrNull() ?: 0
        val aired = if (title.type == "tv") title.episode(season, episode)?.airDate else title.releaseDate
        if (aired == null || date(aired) > asOf) return none
        val debridProvider = headers["x-debrid-provider"].orEmpty()
        val hasDebrid = headers["x-debrid-key"].orEmpty().isNotBlank()
        val label = if (title.type == "tv") "%s S%02dE%02d".format(title.title, season, episode) else "${title.title} (${title.releaseDate.take(4)})"
        val release = if (title.type == "tv") "%s.S%02dE%02d".format(title.title, season, episode) else "${title.title}.${title.releaseDate.take(4)}"
        val streams = catalog.sources.filter { it.provider == provider && (!it.debrid || hasDebrid) }.map { source ->
            val name = source.addon ?: "Premium Source ${source.provider}"
            val embed = source.streamType == "Embed"
            val url = if (embed) "${origin}/embed/${source.media}" else mediaUrl(source.media)
            val filename = listOfNotNull(release, source.quality, source.codec, source.hdr).joinToString(".").replace(' ', '.') + if (embed) "" else ".mp4"
            val proxyHeaders = if (source.addon == null) mapOf("Referer" to "$origin/") else emptyMap()
            mapOf(
                "id" to "${source.provider}-${source.media}-${title.id}-$season-$episode",
                "title" to label, "url" to url, "name" to if (source.debrid) "[$debridProvider+] $name" else name,
                "addon" to name, "provider" to provider, "filename" to filename,
                "quality" to source.quality, "codec" to source.codec, "hdr" to source.hdr, "audio" to source.audio,
                "languages" to source.languages, "subtitles" to source.subtitles, "size" to source.size,
                "seeders" to source.seeders, "source" to name, "streamType" to source.streamType,
                "audioTracks" to source.audioTracks.orEmpty().map { mapOf("name" to it.name, "url" to mediaUrl(it.media)) },
                "browserFriendly" to (source.browserFriendly ?: true), "language" to source.languages.firstOrNull(),
                "rawText" to listOfNotNull(source.quality, source.size, source.seeders?.let { "$it seeders" }).joinToString(" · "),
                "proxyHeaders" to proxyHeaders, "headers" to proxyHeaders,
                "cineQualities" to source.variants.orEmpty().map {
                    mapOf(
                        "id" to "${title.type}:${title.id}:$season:$episode:${it.key}", "quality" to it.quality,
                        "codec" to it.codec, "size" to it.size, "title" to "$release.${it.quality}",
                        "episode" to episode.takeIf { title.type == "tv" },
                    )
                },
            )
        }
        return mapOf("streams" to streams)
    }

    /** Resolves a quality variant id issued in api/streams ("type:id:season:episode:key"). */
    private fun generate(id: String): Map<String, Any?> {
        val parts = id.split(':')
        val title = find(parts.getOrNull(0), parts.getOrNull(1))
        val valid = title != null && (title.type == "movie" || title.episode(parts.getOrNull(2)?.toIntOrNull() ?: 0, parts.getOrNull(3)?.toIntOrNull() ?: 0) != null)
        val variant = catalog.sources.flatMap { it.variants.orEmpty() }.firstOrNull { it.key == parts.getOrNull(4) }
        if (!valid || variant == null) return mapOf("success" to false, "error" to "Unknown quality id")
        val headers = mapOf("Referer" to "$origin/")
        return mapOf("success" to true, "stream" to mediaUrl(variant.media), "proxyHeaders" to headers, "headers" to headers)
    }

    private fun knownMedia(): Set<String> = catalog.sources.flatMap { source ->
        listOf(source.media) + source.audioTracks.orEmpty().map { it.media } + source.variants.orEmpty().map { it.media }
    }.toSet()

    private fun mediaUrl(name: String) = "$origin/media/$name.mp4"

    // ---- licence, config, update ----

    /** The licence check's stand-in: it refuses every code. */
    private fun validatePremium(body: String): Map<String, Any> {
        val code = runCatching { JsonParser.parseString(body).asJsonObject.get("code")?.asString }.getOrNull().orEmpty()
        val message = if (code.isBlank()) "Enter an access code." else "This access code is not valid."
        return mapOf("success" to false, "message" to message, "backendBacked" to true)
    }

    private fun appVersion(): Map<String, Any> {
        val newest = catalog.releases.maxBy { it.versionCode }
        return mapOf(
            "versionCode" to newest.versionCode, "latestVersion" to newest.latestVersion,
            "apkUrl" to "$origin/downloads/${newest.apk}", "changelog" to newest.changelog,
        )
    }

    /** A small zip named after the release, standing in for its APK. */
    private fun download(name: String): Reply {
        val release = catalog.releases.firstOrNull { it.apk == name } ?: return notFound("Unknown download")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("release.txt"))
            zip.write("${release.latestVersion} (${release.versionCode})\n${release.changelog}\n".toByteArray())
            zip.closeEntry()
        }
        return Reply(200, "application/vnd.android.package-archive", bytes.toByteArray())
    }

    // ---- media and images ----

    /** One short MP4: ftyp, moov with an mvhd of 90 s (timescale 1000), and an mdat of filler. */
    private val clip: ByteArray by lazy {
        val mvhd = ByteBuffer.allocate(100)
            .putInt(0).putInt(0).putInt(0) // version/flags, creation, modification time
            .putInt(1000).putInt(90_000) // timescale, duration
            .putInt(0x00010000).putShort(0x0100).put(ByteArray(10)) // rate 1.0, volume 1.0, reserved
            .putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x40000000)
            .put(ByteArray(24)).putInt(2) // pre_defined, next track id
            .array()
        // Every known media name gets these same bytes. The moov holds only an mvhd and no trak,
        // so a player reading it finds a 90 s duration and no tracks.
        box("ftyp", "isom".toByteArray(), ByteBuffer.allocate(4).putInt(512).array(), "isomiso2mp41".toByteArray()) +
            box("moov", box("mvhd", mvhd)) + box("mdat", ByteArray(256 * 1024))
    }

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    }

    private fun media(file: String, range: String?): Reply {
        if (!file.endsWith(".mp4") || file.removeSuffix(".mp4") !in knownMedia()) return notFound("Unknown media")
        val total = clip.size.toLong()
        val match = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, "video/mp4", clip, mapOf("Accept-Ranges" to "bytes"))
        val (from, to) = match.destructured
        val start = if (from.isEmpty()) (total - (to.toLongOrNull() ?: 0)).coerceAtLeast(0) else from.toLong()
        val end = if (from.isEmpty()) total - 1 else minOf(to.toLongOrNull() ?: (total - 1), total - 1)
        if (start >= total || start > end) {
            return Reply(416, "video/mp4", ByteArray(0), mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes */$total"))
        }
        return Reply(
            206, "video/mp4", clip.copyOfRange(start.toInt(), end.toInt() + 1),
            mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/$total"),
        )
    }

    /** The page an embed source links to: a video element on the same media. */
    private fun embed(name: String): Reply {
        if (catalog.sources.none { it.streamType == "Embed" && it.media == name }) return notFound("Unknown embed")
        val page = "<!doctype html><html><body style=\"margin:0;background:#000\">" +
            "<video src=\"/media/$name.mp4\" controls autoplay style=\"width:100%\"></video></body></html>"
        return Reply(200, "text/html; charset=utf-8", page.toByteArray())
    }

    /** A solid-colour PNG whose colour comes from the hash of [key] (the image path). */
    private fun png(key: String, width: Int = 32, height: Int = 48): Reply {
        val rgb = key.hashCode()
        val raw = ByteArrayOutputStream()
        repeat(height) {
            raw.write(0) // filter: none
            repeat(width) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
        }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
        val header = ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array()
        val bytes = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) +
            chunk("IHDR", header) + chunk("IDAT", pixels.toByteArray()) + chunk("IEND", ByteArray(0))
        return Reply(200, "image/png", bytes)
    }

    private fun chunk(type: String, data: ByteArray): ByteArray {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        return ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).putInt(crc.value.toInt()).array()
    }

    private fun image(path: String) = "$origin/t/p/w500$path"

    // ---- Trakt stand-in ----

    private fun trakt(request: StubRequest, action: String): Reply {
        val bearer = request.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        return when {
            action == "device" && request.method == "POST" -> {
                val n = counter.incrementAndGet()
                val deviceCode = "device-$n-${System.nanoTime()}"
                devicePolls[deviceCode] = 0
                json(
                    mapOf(
                        "device_code" to deviceCode, "user_code" to "NRV%04d".format(n),
                        "verification_url" to "$origin/activate", "interval" to 1, "expires_in" to 600,
                    )
                )
            }
            action == "poll" && request.method == "POST" -> {
                val deviceCode = runCatching { JsonParser.parseString(request.body).asJsonObject.get("device_code").asString }.getOrNull()
                val polls = deviceCode?.let { devicePolls.computeIfPresent(it) { _, count -> count + 1 } }
                    ?: return json(mapOf("error" to "Unknown or expired device code"), 400)
                // The first poll finds the code still pending; the next one is taken as approved.
                if (polls < 2) return json(mapOf("error" to "authorization_pending"), 202)
                devicePolls.remove(deviceCode)
                val token = "token-${counter.incrementAndGet()}-${System.nanoTime()}"
                tokens[token] = "viewer${deviceCode.split('-')[1]}"
                json(mapOf("access_token" to token, "refresh_token" to "refresh-$token", "token_type" to "bearer", "expires_in" to 7_776_000))
            }
            !tokens.containsKey(bearer) -> json(mapOf("error" to "Invalid or missing access token"), 401)
            action == "me" -> json(mapOf("username" to tokens.getValue(bearer), "name" to "Viewer ${tokens.getValue(bearer).removePrefix("viewer")}"))
            action == "scrobble/pause" || action == "scrobble/stop" -> {
                val progress = runCatching { JsonParser.parseString(request.body).asJsonObject.get("progress").asDouble }.getOrNull()
                    ?: return json(mapOf("error" to "progress is required"), 400)
                json(mapOf("action" to action.substringAfter('/'), "progress" to progress), 201)
            }
            else -> notFound("Unknown Trakt call")
        }
    }

    // ---- helpers ----

    private const val JSON = "application/json; charset=utf-8"

    private fun json(body: Any, status: Int = 200) = Reply(status, JSON, gson.toJson(body).toByteArray())

    private fun notFound(message: String) = json(mapOf("error" to message), 404)

    private fun decode(value: String) = URLDecoder.decode(value, Charsets.UTF_8)

    private fun date(value: String) = LocalDate.parse(value)

    private fun find(type: String?, id: String?) = catalog.titles.firstOrNull { it.type == type && it.id.toString() == id }

    private fun resource(name: String): ByteArray =
        StubServer::class.java.getResourceAsStream(name)?.use { it.readBytes() } ?: error("Missing stub data $name")

    private fun JsonObject.tmdb() = get("tmdb").asDouble

    private fun JsonObject.votes() = get("votes").asInt

    private fun Title.episodes() = seasons.orEmpty().flatMap { season ->
        season.episodes.mapIndexed { index, episode -> episode.copy(season = season.number, number = index + 1) }
    }

    private fun Title.episode(season: Int, number: Int) = episodes().firstOrNull { it.season == season && it.number == number }

    // The data file's shape (Gson fills these; optional fields are nullable).
    private data class Catalog(
        val asOf: String,
        val releases: List<Release>,
        val providers: List<ProviderData>,
        val titles: List<Title>,
        val sources: List<SourceData>,
    )

    private data class Release(val versionCode: Int, val latestVersion: String, val apk: String, val changelog: String)

    private data class ProviderData(val id: Int, val name: String)

    private data class Title(
        val id: Int,
        val type: String,
        val title: String,
        val overview: String,
        val releaseDate: String,
        val runtime: Int?,
        val genres: List<String>,
        val certification: String?,
        val language: String,
        val country: String,
        val popularity: Int,
        val providers: List<Int>,
        val logos: List<String>,
        val ratings: JsonObject,
        val trailer: JsonObject?,
        val cast: List<JsonObject>,
        val seasons: List<SeasonData>?,
    )

    private data class SeasonData(val number: Int, val episodes: List<EpisodeData>)

    private data class EpisodeData(
        val name: String,
        val airDate: String?,
        val runtime: Int?,
        val rating: Double?,
        val overview: String,
        val season: Int = 0,
        val number: Int = 0,
    )

    private data class SourceData(
        val provider: String,
        val addon: String?,
        val quality: String?,
        val codec: String?,
        val hdr: String?,
        val audio: String?,
        val languages: List<String>,
        val subtitles: List<String>,
        val size: String?,
        val seeders: Int?,
        val streamType: String?,
        val browserFriendly: Boolean?,
        val media: String,
        val debrid: Boolean,
        val audioTracks: List<TrackData>?,
        val variants: List<VariantData>?,
    )

    private data class TrackData(val name: String, val media: String)

    private data class VariantData(val key: String, val quality: String, val codec: String?, val size: String?, val media: String)
}
