/*
 * Declares a Retrofit call that fetches stream sources for one title and returns the same
 * SourceResponse shape as SourceApi.
 */
package com.norvito.app.network

import retrofit2.http.GET
import retrofit2.http.Query

interface PlayImdbApi {
    /**
     * All six values go out as query parameters, and season and episode must always be given as
     * non-null ints.
     */
    @GET("api/android-playimdb")
    suspend fun getPlayImdbStreams(
        @Query("type") type: String,
        @Query("id") id: Int,
        @Query("season") season: Int,
        @Query("episode") episode: Int,
        @Query("title") title: String,
        @Query("year") year: String
    ): SourceResponse
}
