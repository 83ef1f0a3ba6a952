/*
 * Declares a Retrofit search call that sends the text as the query parameter and decodes a plain
 * list of SearchItem.
 */
package com.norvito.app.network

import com.norvito.app.model.SearchItem
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchApi {
    @GET("api/search")
    suspend fun search(@Query("query") query: String): List<SearchItem>
}
