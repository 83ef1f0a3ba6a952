/*
 * Wraps the StreamDto list returned by both stream endpoints, and the list defaults to empty when
 * none is passed.
 */
package com.norvito.app.network

data class SourceResponse(
    val streams: List<StreamDto> = emptyList()
)
