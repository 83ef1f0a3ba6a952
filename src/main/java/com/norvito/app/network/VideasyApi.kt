package com.norvito.app.network

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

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
   * The caller passes the absolute URL (https://api2.media-host.example/api/vegamovies through
   * serviceUrl), which overrides the Retrofit base URL, so this call goes to a different host than
   * the other two.
   */
  @GET
  suspend fun getVegaMoviesStreams(
    @Url url: String,
    @Query("type") type: String,
    @Query("id") id: Int,
    @Query("season") season: Int,
    @Query("episode") episode: Int,
    @Query("title") title: String?,
    @Query("year") year: String?,
  ): SourceResponse
}
