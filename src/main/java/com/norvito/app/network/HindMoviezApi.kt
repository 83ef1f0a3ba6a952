/*
 * Declares one suspend stream lookup that sends six query values and decodes a SourceResponse.
 */
package com.norvito.app.network

import retrofit2.http.GET
import retrofit2.http.Query

interface HindMoviezApi {
    /**
     * Every parameter is non-null, so all six query keys are always sent.
     */
    @GET("api/android-provider8")
    suspend fun getHindMoviezStreams(
        @Query("type") type: String,
        @Query("id") id: Int,
        @Query("season") season: Int,
        @Query("episode") episode: Int,
        @Query("title") title: String,
        @Query("year") year: String
    ): SourceResponse
}
