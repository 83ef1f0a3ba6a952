/*
 * Handles a click on a search result by saving the current query to history, reloading the shown
 * history from storage, and then reporting the item's id and type.
 */
package com.norvito.app.search

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norvito.app.model.SearchItem

internal class SearchItemClickAction(
    private val context: Context,
    private val onItemClick: (Int, String) -> Unit,
    private val item: SearchItem,
    private val query: MutableState<String>,
    private val history: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        SearchHistory.save(context, query.value)
        history.value = SearchHistory.load(context)
        onItemClick(item.id, item.type)
    }
}
