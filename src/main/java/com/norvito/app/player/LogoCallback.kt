/*
 * Receives the image lookup for a title and stores one logo URL and that title's id in
 * PlayerManager; a failure leaves both fields unchanged.
 */
package com.norvito.app.player

import com.norvito.app.model.LogoResponse
import com.norvito.app.network.serviceUrl
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogoCallback(private val tmdbId: Int) : Callback<LogoResponse> {
    override fun onResponse(call: Call<LogoResponse>, response: Response<LogoResponse>) {
        // Prefer the English logo, otherwise take the first one
        val logo = response.body()?.logos?.firstOrNull { it.iso_639_1 == "en" }
            ?: response.body()?.logos?.firstOrNull()
        // With no logos or a null body the URL becomes empty, yet the id is still recorded, so the
        // lookup isn't repeated for this title.
        PlayerManager.logoUrl = logo?.let { serviceUrl("https://image.tmdb.org/t/p/original${it.file_path}") } ?: ""
        PlayerManager.logoTmdbId = tmdbId
    }

    override fun onFailure(call: Call<LogoResponse>, t: Throwable) = Unit
}
