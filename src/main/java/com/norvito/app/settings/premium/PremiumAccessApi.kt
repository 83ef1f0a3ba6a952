/*
 * Retrofit endpoint that POSTs the request as its body and suspends until a result arrives.
 */
package com.norvito.app.settings.premium

import retrofit2.http.Body
import retrofit2.http.POST

internal interface PremiumAccessApi {
    @POST("api/premium/validate")
    suspend fun validate(@Body request: PremiumAccessRequest): PremiumAccessResult
}
