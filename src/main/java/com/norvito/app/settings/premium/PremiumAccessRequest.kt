/*
 * Request body for code validation; email is optional and defaults to null.
 */
package com.norvito.app.settings.premium

internal data class PremiumAccessRequest(
    val email: String? = null,
    val code: String,
    val deviceId: String,
    val label: String
)
