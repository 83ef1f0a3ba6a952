/*
 * Maps a lazy-list index to an item key through the given selector.
 */
package com.norvito.app.search

import com.norvito.app.model.SearchItem

class SearchItemKeyFunction(
    private val key: (SearchItem) -> Any,
    private val items: List<SearchItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
