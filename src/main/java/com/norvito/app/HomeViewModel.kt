package com.norvito.app

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvito.app.network.ApiClient
import com.norvito.app.network.HomeResponse
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeViewModel : ViewModel() {

    val home: MutableState<HomeResponse?> = mutableStateOf<HomeResponse?>(null)

    /**
     * Loading starts once per ViewModel instance, and nothing here retries it.
     */
    init {
        loadHome()
    }

    private fun loadHome() {

        ApiClient.api.getHome().enqueue(
            object : Callback<HomeResponse> {

                override fun onResponse(
                    call: Call<HomeResponse>,
                    response: Response<HomeResponse>
                ) {

                    Log.d("DEBFLIX", "HTTP = ${response.code()}")
                    Log.d("DEBFLIX", "Successful = ${response.isSuccessful}")

                    val body = response.body()

                    Log.d(
                        "DEBFLIX",
                        "Trending = ${body?.trendingMovies?.size}"
                    )

                    // Body is null for non-2xx responses, so an HTTP error sets home to null as
                    // well. The callback may run on OkHttp's thread (Retrofit on a plain JVM), so the
                    // state is written on the main thread, after the composition that made it.
                    viewModelScope.launch { home.value = body }
                }

                override fun onFailure(
                    call: Call<HomeResponse>,
                    t: Throwable
                ) {
                    // A network failure is only logged, and home keeps its current value.
                    Log.e("DEBFLIX", "NETWORK FAILED", t)
                }
            }
        )
    }
}
