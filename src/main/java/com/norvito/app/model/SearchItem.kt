package com.norvito.app.model

/** A single search result. */
data class SearchItem(
    val id: Int,
    val type: String,
    val title: String,
    val year: String,
    val poster: String?,
    val backdrop: String?,
    val overview: String,
    val rating: Double,
    val originalLanguage: String? = null,
    val originCountry: String? = null,
)
