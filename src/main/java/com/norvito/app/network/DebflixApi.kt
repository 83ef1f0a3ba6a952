/*
 * Declares Retrofit Call endpoints for the home feed and images; the caller must execute or
 * enqueue each Call.
 */
package com.norvito.app.network

import com.norvito.app.model.LogoResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface DebflixApi {
    @GET("api/home")
    fun getHome(): Call<HomeResponse>

    /**
     * Both path values are substituted into URL segments.
     */
    @GET("api/tmdb/{type}/{id}/images")
    fun getImages(
        @Path("type") type: String,
        @Path("id") id: Int
    ): Call<LogoResponse>
}
