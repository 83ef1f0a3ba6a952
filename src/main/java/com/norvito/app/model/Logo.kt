/*
 * Pairs a logo file path with an optional iso_639_1 value.
 */
package com.norvito.app.model

data class Logo(val file_path: String, val iso_639_1: String?)
