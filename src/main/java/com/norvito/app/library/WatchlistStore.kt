/*
 * Keeps a watchlist as one JSON array in private SharedPreferences, matching entries by id and
 * media type together. Every call reloads and parses the whole list, and toggle rewrites it in
 * full.
 */
package com.norvito.app.library

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object WatchlistStore {
    private const val PREFS = "norvito_watchlist"
    private const val KEY = "items"
    private val gson = Gson()

    fun load(context: Context): List<WatchlistItem> {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = sp.getString(KEY, "[]") ?: "[]"
        val type = object : TypeToken<List<WatchlistItem>>() {}.type
        // A stored value that Gson cannot parse throws, which is caught here and read as an empty
        // watchlist.
        return runCatching { gson.fromJson<List<WatchlistItem>>(json, type) }.getOrDefault(emptyList())
    }

    fun contains(context: Context, id: Int, mediaType: String): Boolean =
        load(context).any { it.id == id && it.mediaType == mediaType }

    // Removes the item if present, otherwise prepends it; returns true when the item was added.
    fun toggle(context: Context, item: WatchlistItem): Boolean {
        val current = load(context).toMutableList()
        // Every entry with the same id and media type is dropped, so duplicates all go in one
        // toggle.
        val removed = current.removeAll { it.id == item.id && it.mediaType == item.mediaType }
        if (!removed) current.add(0, item)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, gson.toJson(current))
            .apply()
        return !removed
    }
}
