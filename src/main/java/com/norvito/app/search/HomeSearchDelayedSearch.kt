/*
 * Waits 300 ms, then searches with the query's value at that moment, including later edits.
 */
package com.norvito.app.search

import androidx.compose.runtime.MutableState
import com.norvito.app.viewmodel.SearchViewModel
import kotlinx.coroutines.delay

private suspend fun homeSearchDelayedSearch(
    searchViewModel: SearchViewModel,
    query: MutableState<String>
) {
    delay(300)
    searchViewModel.search(query.value)
}
