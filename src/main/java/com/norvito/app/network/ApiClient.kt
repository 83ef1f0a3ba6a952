package com.norvito.app.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // Upper bound for any response body read through these clients.
    private const val MAX_API_RESPONSE_BYTES = 2L * 1024L * 1024L

    private val logging: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // NONE logs nothing, even though the interceptor stays installed.
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Retrofit rejects a base URL without a trailing slash, so one is added after trimming.
     */
    private val apiBaseUrl: String = serviceUrl("https://catalog.example/").trim().let { url ->
        if (url.endsWith("/")) url else "$url/"
    }

    private val client: OkHttpClient = newClient()

    // Source requests use their own client so cancelAndEvictSourceRequests
    // only affects them, not the normal API client.
    private val sourceClient: OkHttpClient = newClient()

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val sourceRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(sourceClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // Videasy scraper service.
    val videasyRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(serviceUrl("https://scraper.example/"))
        .client(sourceClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // HindMoviez endpoints share the source client so they are cancelled with it.
    val hindMoviezRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(sourceClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val playImdbRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(sourceClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Built on the main client, so cancelAndEvictSourceRequests leaves these calls alone.
     */
    val api: DebflixApi = retrofit.create(DebflixApi::class.java)

    /**
     * Each call builds a client with its own dispatcher and connection pool.
     */
    private fun newClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            // Rejects oversized bodies up front and caps the rest while reading.
            .addNetworkInterceptor(Interceptor { chain ->
                val response = chain.proceed(chain.request())
                // Responses without a body are returned unchanged.
                val body = response.body ?: return@Interceptor response
                // contentLength() is -1 when the size is unknown, so such bodies pass this check
                // and are only capped while reading. The cap is 2,097,152 bytes (2 MiB).
                val declaredSize = body.contentLength()
                if (declaredSize > MAX_API_RESPONSE_BYTES) {
                    // Close the body before throwing so its connection is released.
                    body.close()
                    throw IOException("Provider response is too large")
                }
                response.newBuilder()
                    .body(SizeLimitedResponseBody(body, MAX_API_RESPONSE_BYTES))
                    .build()
            })
            .addInterceptor(logging)
            .build()

    /**
     * Cancels all source calls and evicts the source client's pooled
     * connections, running on OkHttp's dispatcher executor.
     */
    fun cancelAndEvictSourceRequests() {
        // The cancel and evict run on the dispatcher's executor, not on the caller's thread.
        sourceClient.dispatcher.executorService.execute {
            sourceClient.dispatcher.cancelAll()
            // Closes idle pooled connections, so later source calls open fresh ones.
            sourceClient.connectionPool.evictAll()
        }
    }
}
