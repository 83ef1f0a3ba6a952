/*
 * Groups a device code, user code, verification URL, and an interval and expiry time, both in
 * seconds, as one value.
 */
package com.norvito.app.integrations

data class TraktDeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val intervalSeconds: Long,
    val expiresInSeconds: Long,
)
