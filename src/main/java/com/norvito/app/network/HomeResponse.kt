/*
 * Groups fifteen category lists of Movie into one response object, so a single fetch carries every
 * row, and TV categories reuse the Movie type.
 */
package com.norvito.app.network

/**
 * Each list is nullable despite its empty default, so readers must handle both null and empty.
 */
data class HomeResponse(
    val trendingMovies: List<Movie>? = emptyList(),
    val trendingTv: List<Movie>? = emptyList(),
    val trendingBollywood: List<Movie>? = emptyList(),
    val netflix: List<Movie>? = emptyList(),
    val primeVideo: List<Movie>? = emptyList(),
    val appleTvPlus: List<Movie>? = emptyList(),
    val hulu: List<Movie>? = emptyList(),
    val popularMovies: List<Movie>? = emptyList(),
    val nowPlaying: List<Movie>? = emptyList(),
    val upcoming: List<Movie>? = emptyList(),
    val topRatedMovies: List<Movie>? = emptyList(),
    val popularTv: List<Movie>? = emptyList(),
    val topRatedTv: List<Movie>? = emptyList(),
    val airingToday: List<Movie>? = emptyList(),
    val onTheAir: List<Movie>? = emptyList()
)
