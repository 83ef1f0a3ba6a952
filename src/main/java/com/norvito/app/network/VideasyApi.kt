package com.norvito.app.network

import retrofit2.http.GET
import retrofit2.http.Query

interface VideasyApi {
  /**
   * A relative path is resolved against the Retrofit base URL. Retrofit omits a null title or year
   * from the query.
   */
  @GET("api/videasy")
  suspend fun getStreams(
    @Query("type") type: String,
    @Query("id") id: Int,
    @Query("season") season: Int,
    @Query("episode") episode: Int,
    @Query("title") title: String?,
    @Query("year") year: String?,
  ): SourceResponse

  @GET("api/desiflix")
  suspend fun getDesiFlixStreams(
    @Query("type") type: String,
    @Query("id") id: Int,
    @Query("season") season: Int,
    @Query("episode") episode: Int,
    @Query("title") title: String?,
    @Query("year") year: String?,
  ): SourceResponse

  /**
   * This absolute URL overrides the Retrofit base URL, so this call goes to a different host than
   * the other two.
   */
  @GET("https://api2.media-host.example/api/vegamovies")
  suspend fun getVegaMoviesStreams(
    @Query("type") type: String,
    @Query("id") id: Int,
    @Query("season") season: Int,
    @Query("episode") episode: Int,
    @Query("title") title: String?,
    @Query("year") year: String?,
  ): SourceResponse
}
