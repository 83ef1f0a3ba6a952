/*
 * Passes search queries straight to the Retrofit search endpoint; exceptions from the call reach
 * the caller.
 */
package com.norvito.app.repository

import com.norvito.app.model.SearchItem
import com.norvito.app.network.ApiClient
import com.norvito.app.network.SearchApi

class SearchRepository {

    private val api = ApiClient.retrofit.create(SearchApi::class.java)

    suspend fun search(query: String): List<SearchItem> {
        return api.search(query)
    }
}
