/*
 * Holds one movie or show: a required integer id plus nullable title, name, image paths, overview
 * and rating.
 */
package com.norvito.app.network

data class Movie(
    val id: Int,
    val title: String? = null,
    val name: String? = null,
    val poster_path: String? = null,
    val backdrop_path: String? = null,
    val overview: String? = null,
    val vote_average: Double? = null
)
