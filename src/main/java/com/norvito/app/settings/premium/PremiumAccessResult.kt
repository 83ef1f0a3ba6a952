/*
 * Validation reply; message and backendBacked default to null when a caller leaves them out.
 */
package com.norvito.app.settings.premium

data class PremiumAccessResult(
    val success: Boolean,
    val message: String? = null,
    val backendBacked: Boolean? = null
)
