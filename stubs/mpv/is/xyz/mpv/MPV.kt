/*
 * Stand-in for libmpv's Android binding (package is.xyz.mpv: BaseMPVView, MPV, MPVNode, Utils), a
 * native player that cannot run in this build. It decodes and draws nothing. What is set reads
 * back; loadfile fetches the URL with the http-header-fields, user-agent and referrer set before
 * it, on a background thread, and reads the MP4 boxes (mvhd timescale and duration, one track per
 * trak by its hdlr type) for the duration and track-list; it fires start-file, file-loaded and
 * playback-restart (or end-file with reason "error" when the fetch fails) to the event observers;
 * time-pos runs on SystemClock while not paused; seek moves it, audio-add adds an audio track and
 * stop ends the file. Only the members the app calls exist.
 */
package `is`.xyz.mpv

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps player state behind the instance lock. set stores a value and notifies observers only for
 * names passed to observeProperty. read derives time-pos, eof-reached and core-idle from position.
 * loadFile, stop and destroy each bump generation, so a fetch thread that finishes after a newer
 * load, stop or destroy returns without touching state or firing events. Pausing or changing speed
 * first folds the elapsed time into clockBase, so position carries on from where it was.
 */
class MPV {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun eventProperty(property: String, value: MPVNode)
        fun event(eventId: Int, data: MPVNode)
    }

    interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    private val props = HashMap<String, Any>(mapOf("pause" to false, "speed" to 1.0, "volume" to 100.0))
    private val observed = HashSet<String>()
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = CopyOnWriteArrayList<LogObserver>()
    private val tracks = ArrayList<Map<String, Any>>()
    private var initialized = false
    private var generation = 0
    private var loaded = false
    private var duration: Double? = null
    private var clockBase = 0.0
    private var clockStart = 0L

    internal fun init() { initialized = true }

    fun isInitialized(): Boolean = initialized

    fun setOptionString(name: String, value: String): Int { synchronized(this) { props[name] = value }; return 0 }

    fun setPropertyBoolean(name: String, value: Boolean) = set(name, value)
    fun setPropertyInt(name: String, value: Int) = set(name, value)
    fun setPropertyDouble(name: String, value: Double) = set(name, value)
    fun setPropertyString(name: String, value: String) = set(name, value)

    fun getPropertyBoolean(name: String): Boolean? = read(name) as? Boolean
    fun getPropertyInt(name: String): Int? = (read(name) as? Number)?.toInt()
    fun getPropertyDouble(name: String): Double? = (read(name) as? Number)?.toDouble()
    fun getPropertyString(name: String): String? = read(name)?.toString()
    fun getPropertyNode(name: String): MPVNode? = read(name)?.let { MPVNode(it) }

    /**
     * No initial value is sent here. Properties that change on their own, such as time-pos,
     * eof-reached and duration, never notify observers; only the set calls do, whereas mpv reports
     * each change of an observed property.
     */
    fun observeProperty(name: String, format: Int) { synchronized(this) { observed += name } }

    fun addObserver(o: EventObserver) { observers += o }
    fun removeObserver(o: EventObserver) { observers -= o }
    fun addLogObserver(o: LogObserver) { logObservers += o }
    fun removeLogObserver(o: LogObserver) { logObservers -= o }

    fun command(vararg cmd: String) {
        // loadfile always replaces the current file here, so any flag after the URL is ignored.
        when (cmd.firstOrNull()) {
            "loadfile" -> loadFile(cmd[1])
            "seek" -> {
                synchronized(this) {
                    // Without a relative flag the target is taken here as absolute seconds,
                    // whereas mpv's seek defaults to relative; percent modes are read as plain
                    // seconds.
                    val target = cmd[1].toDouble() + if (cmd.getOrNull(2) == "relative") position() else 0.0
                    restartClock(target.coerceIn(0.0, duration ?: Double.MAX_VALUE))
                }
                fire(EVENT_PLAYBACK_RESTART)
            }
            "audio-add" -> synchronized(this) {
                val id = tracks.count { it["type"] == "audio" } + 1
                tracks += mapOf("id" to id.toLong(), "type" to "audio", "title" to (cmd.getOrNull(3) ?: ""), "external-filename" to cmd[1])
                // Only an explicit select flag selects the new track here; in mpv, select is
                // audio-add's default flag.
                if (cmd.getOrNull(2) == "select") props["aid"] = id
            }
            "stop" -> {
                synchronized(this) { generation++; loaded = false; duration = null; tracks.clear() }
                fire(EVENT_END_FILE, mapOf("reason" to "stop"))
            }
        }
    }

    fun destroy() {
        synchronized(this) { generation++; initialized = false; loaded = false }
        fire(EVENT_SHUTDOWN)
    }

    private fun set(name: String, value: Any) {
        synchronized(this) {
            if (name == "pause" || name == "speed") restartClock(position())
            props[name] = value
        }
        if (name in observed) observers.forEach { o ->
            when (value) {
                is Boolean -> o.eventProperty(name, value)
                is Double -> o.eventProperty(name, value)
                is Int -> o.eventProperty(name, value.toLong())
                else -> o.eventProperty(name, value.toString())
            }
        }
    }

    @Synchronized
    private fun read(name: String): Any? {
        val pos = position()
        val eof = loaded && duration != null && pos >= duration!!
        // Here seeking and paused-for-cache are always false, and demuxer-cache-time equals the
        // full duration, as if the whole file were cached at once.
        return when (name) {
            "time-pos" -> pos.takeIf { loaded }
            "duration", "demuxer-cache-time" -> duration
            "eof-reached" -> eof
            "core-idle" -> !loaded || eof || props["pause"] == true
            "seeking", "paused-for-cache" -> false
            "cache-buffering-state" -> if (loaded) 100 else null
            "track-list" -> tracks.toList()
            else -> props[name]
        }
    }

    /** Seconds on the playback clock: the base plus SystemClock time since the last restart while playing. */
    private fun position(): Double {
        if (!loaded) return 0.0
        val running = if (props["pause"] == true) 0.0 else (SystemClock.elapsedRealtime() - clockStart) / 1000.0 * (props["speed"] as Number).toDouble()
        return (clockBase + running).coerceAtMost(duration ?: Double.MAX_VALUE)
    }

    private fun restartClock(at: Double) {
        clockBase = at
        clockStart = SystemClock.elapsedRealtime()
    }

    private fun loadFile(url: String) {
        val headers = linkedMapOf<String, String>()
        val gen = synchronized(this) {
            loaded = false; duration = null; tracks.clear(); props["path"] = url
            props["user-agent"]?.toString()?.takeIf { it.isNotEmpty() }?.let { headers["User-Agent"] = it }
            props["referrer"]?.toString()?.takeIf { it.isNotEmpty() }?.let { headers["Referer"] = it }
            // Entries are "Key: value", separated by commas; a backslash escapes the next character.
            Regex("""(?:\\.|[^,])+""").findAll(props["http-header-fields"]?.toString().orEmpty()).forEach { m ->
                val field = m.value.replace(Regex("""\\(.)"""), "$1")
                if (':' in field) headers[field.substringBefore(':').trim()] = field.substringAfter(':').trim()
            }
            ++generation
        }
        fire(EVENT_START_FILE)
        Thread {
            val result = runCatching { readMp4(url, headers) }
            synchronized(this) {
                if (gen != generation) return@Thread
                result.onSuccess { (seconds, types) ->
                    duration = seconds
                    types.groupBy { it }.forEach { (type, list) ->
                        list.forEachIndexed { i, _ -> tracks += mapOf("id" to (i + 1).toLong(), "type" to type, "codec" to type) }
                    }
                    loaded = true
                    restartClock(0.0)
                }
            }
            result.onSuccess {
                fire(EVENT_FILE_LOADED)
                fire(EVENT_PLAYBACK_RESTART)
            }.onFailure { e ->
                logObservers.forEach { it.logMessage("stream", 10, "http: failed to open $url: ${e.message}") }
                fire(EVENT_END_FILE, mapOf("reason" to "error", "file_error" to "loading failed"))
            }
        }.start()
    }

    /** Returns the duration in seconds (mvhd) and the handler type of each track (hdlr). */
    private fun readMp4(url: String, headers: Map<String, String>): Pair<Double, List<String>> {
        val connection = URL(url).openConnection() as HttpURLConnection
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        try {
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            val input = connection.inputStream
            while (true) {
                val head = input.readN(8) ?: error("no moov box")
                val size = ByteBuffer.wrap(head).int.toLong() - 8
                // Only a stream with a moov box loads here; any other stream runs out with "no
                // moov box" and ends with reason error, whereas mpv plays many formats.
                if (String(head, 4, 4) != "moov") { input.skipN(size); continue }
                val moov = ByteBuffer.wrap(input.readN(size.toInt()) ?: error("short moov"))
                var seconds: Double? = null
                val types = mutableListOf<String>()
                walk(moov, 0, moov.limit()) { type, at ->
                    if (type == "mvhd") {
                        val v1 = moov.get(at) == 1.toByte()
                        val scale = moov.getInt(at + if (v1) 20 else 12)
                        val length = if (v1) moov.getLong(at + 24) else moov.getInt(at + 16).toLong() and 0xffffffffL
                        seconds = length.toDouble() / scale
                    }
                    if (type == "hdlr") types += when (String(moov.array(), at + 8, 4)) {
                        "vide" -> "video"
                        "soun" -> "audio"
                        "sbtl", "subt", "text" -> "sub"
                        else -> "data"
                    }
                }
                return (seconds ?: error("no mvhd box")) to types
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun walk(buf: ByteBuffer, from: Int, to: Int, visit: (String, Int) -> Unit) {
        var at = from
        while (at + 8 <= to) {
            val size = buf.getInt(at)
            if (size < 8) return
            val type = String(buf.array(), at + 4, 4)
            if (type in setOf("trak", "mdia")) walk(buf, at + 8, at + size, visit) else visit(type, at + 8)
            at += size
        }
    }

    private fun InputStream.readN(n: Int): ByteArray? {
        val out = ByteArray(n)
        var got = 0
        while (got < n) { val r = read(out, got, n - got); if (r < 0) return null; got += r }
        return out
    }

    private fun InputStream.skipN(n: Long) { var left = n; while (left > 0) { val s = skip(left); if (s <= 0) { if (read() < 0) return; left-- } else left -= s } }

    private fun fire(id: Int, data: Map<String, Any> = emptyMap()) =
        observers.forEach { it.event(id, MPVNode(data)) }

    private companion object {
        const val EVENT_SHUTDOWN = 1
        const val EVENT_START_FILE = 6
        const val EVENT_END_FILE = 7
        const val EVENT_FILE_LOADED = 8
        const val EVENT_PLAYBACK_RESTART = 21
    }
}

/** An mpv node: a string, number, flag, list or map. */
class MPVNode(private val value: Any?) {
    fun asArray(): Array<MPVNode>? = (value as? List<*>)?.map { MPVNode(it) }?.toTypedArray()
    fun asMap(): Map<String, MPVNode>? = (value as? Map<*, *>)?.entries?.associate { it.key.toString() to MPVNode(it.value) }
    fun asString(): String? = value as? String
    fun asLong(): Long? = (value as? Number)?.toLong()
}

abstract class BaseMPVView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    val mpv = MPV()
    private var vo = "gpu"

    fun initialize(configDir: String, cacheDir: String) {
        mpv.setOptionString("config-dir", configDir)
        mpv.setOptionString("gpu-shader-cache-dir", cacheDir)
        initOptions()
        mpv.init()
        postInitOptions()
        observeProperties()
        holder.addCallback(this)
    }

    protected abstract fun initOptions()
    protected abstract fun postInitOptions()
    protected abstract fun observeProperties()

    fun setVo(vo: String) {
        this.vo = vo
        mpv.setOptionString("vo", vo)
    }

    override fun surfaceCreated(holder: SurfaceHolder) = mpv.setPropertyString("vo", vo)
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
        mpv.setPropertyString("android-surface-size", "${width}x$height")
    override fun surfaceDestroyed(holder: SurfaceHolder) = mpv.setPropertyString("vo", "null")
}

object Utils {
    /** Copies the files libmpv reads from the app's assets (when present) into filesDir. */
    fun copyAssets(context: Context) {
        for (name in listOf("cacert.pem", "subfont.ttf")) {
            val target = File(context.filesDir, name)
            if (target.exists()) continue
            runCatching { context.assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } } }
        }
    }
}
