/*
 * Maps a lazy-list index to a content type by applying the given selector to that item.
 */
package com.norvito.app.search

import com.norvito.app.model.SearchItem

class SearchItemContentTypeFunction(
    private val contentType: (SearchItem) -> Any,
    private val items: List<SearchItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
