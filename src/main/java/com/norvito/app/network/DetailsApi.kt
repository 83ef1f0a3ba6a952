/*
 * Declares a suspend details lookup that returns DetailsResponse directly and throws on failure.
 */
package com.norvito.app.network

import com.norvito.app.model.DetailsResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface DetailsApi {
    /**
     * A null season is left out of the query string.
     */
    @GET("api/details")
    suspend fun getDetails(
        @Query("type") type: String,
        @Query("id") id: Int,
        @Query("season") season: Int? = null
    ): DetailsResponse
}
