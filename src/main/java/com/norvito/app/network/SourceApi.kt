/*
 * Declares Retrofit calls for fetching stream sources and for generating a cinefreak quality
 * entry.
 */
package com.norvito.app.network

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface SourceApi {
    /**
     * The debrid provider and key travel as request headers rather than query parameters,
     * alongside the integer fast value.
     */
    @GET("api/streams")
    suspend fun getStreams(
        @Query("type") type: String,
        @Query("id") id: Int,
        @Query("season") season: Int,
        @Query("episode") episode: Int,
        @Query("title") title: String,
        @Query("year") year: String,
        @Query("fast") fast: Int,
        @Query("provider") provider: String,
        @retrofit2.http.Header("X-Debrid-Provider") debridProvider: String,
        @retrofit2.http.Header("X-Debrid-Key") debridKey: String
    ): SourceResponse

    /**
     * Takes its id as a String, unlike the Int id of getStreams.
     */
    @GET("api/providers/cinefreak/generate")
    suspend fun generateCineQuality(
        @Query("id") id: String
    ): CineGenerateResponse

}
