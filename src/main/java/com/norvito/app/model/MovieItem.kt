/*
 * Minimal movie entry: id and title, with a poster that may be null.
 */
package com.norvito.app.model

data class MovieItem(val id: Int, val title: String, val poster: String?)
