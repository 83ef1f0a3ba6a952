/*
 * Renders one lazy-list row for a search result by index, pairing each card with a click handler
 * that saves the query to history and reports the item.
 */
package com.norvito.app.search

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norvito.app.model.SearchItem

/* ---------------- Search results ---------------- */
class SearchItemContent(
    private val items: List<SearchItem>,
    private val context: Context,
    private val onItemClick: (Int, String) -> Unit,
    private val query: MutableState<String>,
    private val history: MutableState<List<String>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or get throws.
        val item = items.get(index)

        // Keyed on context, callback and item, so recompositions reuse the handler; query and
        // history are not keys because the handler reads their current values when clicked.
        val onClick = remember(context, onItemClick, item) {
            SearchItemClickAction(context, onItemClick, item, query, history)
        }

        SearchResultCard(
            id = item.id,
            title = item.title,
            year = item.year,
            languageCode = item.originalLanguage,
            posterUrl = item.poster,
            type = item.type,
            onClick = onClick
        )
    }
}
