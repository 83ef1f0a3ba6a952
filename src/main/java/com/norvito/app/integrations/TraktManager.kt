/*
 * Links the app to a Trakt account through a backend service using a device-code sign-in, and
 * reports playback progress as scrobbles. The sign-in runs in order: requestDeviceCode, then
 * savePendingDeviceCode, then poll repeated until it yields true, and poll then calls
 * refreshProfile to cache the username. Tokens, the cached profile and the pending code all live
 * in one private SharedPreferences file, which every method reads or writes. The sign-in and
 * profile calls block on the IO dispatcher through api, while scrobbles are enqueued without
 * waiting.
 */
package com.norvito.app.integrations

import android.content.Context
import android.util.Log
import com.norvito.app.network.serviceUrl
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object TraktManager {
    private const val PREFS = "norvito_trakt"
    private const val ACCESS_TOKEN = "access_token"
    private const val REFRESH_TOKEN = "refresh_token"
    private const val USERNAME = "username"
    private const val NAME = "name"
    private const val PENDING_DEVICE_CODE = "pending_device_code"
    private const val PENDING_USER_CODE = "pending_user_code"
    private const val PENDING_URL = "pending_url"
    private const val PENDING_INTERVAL = "pending_interval"
    private const val PENDING_EXPIRES_AT = "pending_expires_at"

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * The timeouts apply both to the blocking api calls and to the enqueued scrobble requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Only checks that a non-blank access token is stored; the server is not asked whether it is
     * still valid.
     */
    fun isConnected(context: Context): Boolean = token(context).isNotBlank()

    /**
     * Null until refreshProfile has cached a username, and again after disconnect.
     */
    fun cachedProfile(context: Context): TraktProfile? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val username = prefs.getString(USERNAME, "").orEmpty()
        return if (username.isBlank()) null else TraktProfile(username, prefs.getString(NAME, "").orEmpty())
    }

    fun pendingDeviceCode(context: Context): TraktDeviceCode? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val deviceCode = prefs.getString(PENDING_DEVICE_CODE, "").orEmpty()
        val expiresAt = prefs.getLong(PENDING_EXPIRES_AT, 0L)
        // The stored expiry is absolute epoch ms, so the remaining seconds are recomputed: 90_500
        // ms left gives 90. The floor of 1 keeps a nearly expired code from reporting 0. An
        // expired code returns null, but its entries stay stored until poll succeeds or disconnect
        // runs.
        return if (deviceCode.isBlank() || expiresAt <= System.currentTimeMillis()) null else TraktDeviceCode(
            deviceCode,
            prefs.getString(PENDING_USER_CODE, "").orEmpty(),
            prefs.getString(PENDING_URL, "https://trakt.tv/activate").orEmpty(),
            prefs.getLong(PENDING_INTERVAL, 5L),
            ((expiresAt - System.currentTimeMillis()) / 1000L).coerceAtLeast(1L),
        )
    }

    fun savePendingDeviceCode(context: Context, code: TraktDeviceCode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PENDING_DEVICE_CODE, code.deviceCode)
            .putString(PENDING_USER_CODE, code.userCode)
            .putString(PENDING_URL, code.verificationUrl)
            .putLong(PENDING_INTERVAL, code.intervalSeconds)
            .putLong(PENDING_EXPIRES_AT, System.currentTimeMillis() + code.expiresInSeconds * 1000L)
            .apply()
    }

    suspend fun requestDeviceCode(): Result<TraktDeviceCode> = withContext(Dispatchers.IO) {
        // getString throws if device_code or user_code is missing, and mapCatching turns that into
        // a failed Result. Interval defaults to 5 s and expiry to 600 s.
        api("api/integrations/trakt/device", "POST", null).mapCatching { (_, body) ->
            val root = JSONObject(body)
            TraktDeviceCode(
                root.getString("device_code"),
                root.getString("user_code"),
                root.optString("verification_url", "https://trakt.tv/activate"),
                root.optLong("interval", 5L),
                root.optLong("expires_in", 600L),
            )
        }
    }

    /**
     * Yields false while the server answers 202, which api passes through as pending. It yields
     * true once tokens are stored. Any other error status arrives here already as a failure.
     */
    suspend fun poll(context: Context, deviceCode: String): Result<Boolean> = withContext(Dispatchers.IO) {
        api(
            "api/integrations/trakt/poll",
            "POST",
            JSONObject().put("device_code", deviceCode).toString(),
        ).mapCatching { (code, body) ->
            if (code == 202) return@mapCatching false
            val root = JSONObject(body)
            val accessToken = root.optString("access_token")
            if (accessToken.isBlank()) {
                // A success body without an access token still becomes a failure, carrying the
                // server's error text if there is one.
                throw IllegalStateException(root.optString("error", "Trakt connection failed"))
            }
            // The tokens are written and the pending code removed in one edit, so
            // pendingDeviceCode returns null from now on.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(ACCESS_TOKEN, accessToken)
                .putString(REFRESH_TOKEN, root.optString("refresh_token"))
                .remove(PENDING_DEVICE_CODE)
                .remove(PENDING_USER_CODE)
                .remove(PENDING_URL)
                .remove(PENDING_INTERVAL)
                .remove(PENDING_EXPIRES_AT)
                .apply()
            // The profile result is ignored, so poll still returns true if this fetch fails and
            // cachedProfile stays null. apply updates the in-memory preferences at once, so the
            // new token is visible here.
            refreshProfile(context)
            true
        }
    }

    suspend fun refreshProfile(context: Context): Result<TraktProfile> = withContext(Dispatchers.IO) {
        val accessToken = token(context)
        // If the username is blank or the JSON is malformed, the Result becomes a failure and
        // nothing is cached.
        if (accessToken.isBlank()) return@withContext Result.failure(Exception("Not connected"))
        api("api/integrations/trakt/me", "GET", null, accessToken).mapCatching { (_, body) ->
            val root = JSONObject(body)
            TraktProfile(root.optString("username"), root.optString("name")).also { profile ->
                if (profile.username.isBlank()) throw IllegalStateException("Trakt profile unavailable")
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(USERNAME, profile.username)
                    .putString(NAME, profile.name)
                    .apply()
            }
        }
    }

    fun disconnect(context: Context) {
        // Removes everything in this preferences file: tokens, profile and any pending code. Only
        // local state changes; no request is sent.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * The key and the time of the last scrobble actually sent, used to throttle repeated pause
     * reports.
     */
    @Volatile
    private var lastScrobbleKey = ""
    @Volatile
    private var lastScrobbleAt = 0L

    /**
     * Reads the current item from PlayerManager and sends the report without waiting; the caller
     * gets no result.
     */
    fun queueScrobble(context: Context, positionMs: Long, durationMs: Long) {
        val appContext = context.applicationContext
        val mediaType = com.norvito.app.player.PlayerManager.mediaType
        val tmdbId = com.norvito.app.player.PlayerManager.tmdbId
        val season = com.norvito.app.player.PlayerManager.season
        val episode = com.norvito.app.player.PlayerManager.episode
        val accessToken = token(appContext)
        // A zero duration would make the percentage undefined, so it is skipped along with missing
        // tokens and ids.
        if (accessToken.isBlank() || durationMs <= 0L || tmdbId <= 0) {
            Log.w("DEBFLIX_TRAKT", "Scrobble skipped: disconnected or missing metadata")
            return
        }
        val now = System.currentTimeMillis()
        // For example, 45_000 of 90_000 ms gives 50.0; the clamp caps a position past the end at
        // 100.
        val percent = (positionMs.toDouble() / durationMs.toDouble() * 100.0)
            .coerceIn(0.0, 100.0)
        // Progress at or below 1% is reported as 1.01.
        val progress = if (percent in 0.0..1.0) 1.01 else percent
        // At 81_000 of 90_000 ms the percentage is exactly 90.0, so "stop" is sent.
        val action = if (percent >= 90.0) "stop" else "pause"
        val key = listOf(mediaType, tmdbId, season, episode).joinToString(":")
        // A pause for the same item within 15 s is dropped, while "stop" is always sent. The
        // timestamp moves only when a report goes out.
        if (action == "pause" && key == lastScrobbleKey && now - lastScrobbleAt < 15_000L) return
        lastScrobbleKey = key
        lastScrobbleAt = now

        val ids = JSONObject().put("ids", JSONObject().put("", tmdbId))
        val body = JSONObject()
            .put("progress", progress)
            .put("app_version", "1.0.0")
            .put("app_date", "")
        if (mediaType == "") {
            body.put("show", ids)
                .put("episode", JSONObject().put("season", season).put("number", episode))
        } else {
            body.put("movie", ids)
        }
        // The action becomes the last path segment, ending in /scrobble/pause or /scrobble/stop.
        val endpoint = "${serviceUrl("https://media-service.example/").trimEnd('/')}/api/integrations/trakt/scrobble/$action"
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        // The callbacks run on OkHttp's threads; the outcome is only logged, with no retry.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, error: java.io.IOException) {
                Log.w("DEBFLIX_TRAKT", "Scrobble network failed: ${error.message}")
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // use closes the response whether or not the status is a success.
                response.use {
                    if (it.isSuccessful) {
                        Log.i(
                            "DEBFLIX_TRAKT",
                            "Scrobble accepted: $action ${"".format(progress)}%",
                        )
                    } else {
                        Log.w("DEBFLIX_TRAKT", "Scrobble rejected: HTTP ${it.code}")
                    }
                }
            }
        })
    }

    internal fun token(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, "").orEmpty()

    private fun api(
        path: String,
        method: String,
        body: String?,
        token: String? = null,
    ): Result<Pair<Int, String>> = runCatching {
        val request = Request.Builder()
            .url("${serviceUrl("https://media-service.example/").trimEnd('/')}/$path")
            .header("Accept", "application/json")
            .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
            .apply {
                // A POST with a null body sends "{}"; any other method string becomes a GET.
                if (method == "POST") post((body ?: "{}").toRequestBody(jsonType)) else get()
            }
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // 202 is let through so that poll can tell a pending sign-in from a failure.
            if (!response.isSuccessful && response.code != 202) {
                throw IllegalStateException(
                    runCatching { JSONObject(text).optString("error") }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: "Trakt request failed (${response.code})",
                )
            }
            // The status is returned along with the body, because callers such as poll branch on
            // it.
            response.code to text
        }
    }
}
