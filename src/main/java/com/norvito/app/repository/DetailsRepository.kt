/*
 * Fetches title details through a Retrofit-created API on the IO dispatcher, logs each listed
 * provider, and returns the response wrapped in a Result, so request and parse exceptions come
 * back as Result.failure instead of being thrown.
 */
package com.norvito.app.repository

import android.util.Log
import com.norvito.app.model.DetailsResponse
import com.norvito.app.network.ApiClient
import com.norvito.app.network.DetailsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DetailsRepository {

    private val api = ApiClient.retrofit.create(DetailsApi::class.java)

    suspend fun getDetails(
        type: String,
        id: Int,
        season: Int? = null
    ): Result<DetailsResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.getDetails(type, id, season)

            // availableOn may be null; the safe call then logs null here and skips the loop below.
            Log.d("DEBFLIX", "Providers count = ${response.availableOn?.size}")

            response.availableOn?.forEach {
                Log.d(
                    "DEBFLIX",
                    "Provider -> id=${it.id}, name=${it.name}, logo=${it.logo}"
                )
            }

            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


}
