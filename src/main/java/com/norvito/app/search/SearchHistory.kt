/*
 * Keeps up to five recent search queries, newest first, as one separator-joined string in private
 * shared preferences; save rewrites the whole list, and load splits it back.
 */
package com.norvito.app.search

import android.content.Context

/* ---------------- Helpers ---------------- */

object SearchHistory {
    private const val PREF = "norvito_search"
    private const val KEY = "recent"
    private const val SEPARATOR = "||"

    fun save(context: Context, query: String) {
        if (query.isBlank()) return
        val current = load(context).toMutableList()
        // Removing before inserting moves a repeated query to the front instead of storing it
        // twice.
        current.remove(query)
        current.add(0, query)
        // With five entries already stored, a new query pushes the oldest one off the end.
        while (current.size > 5) current.removeLast()
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, current.joinToString(SEPARATOR))
            .apply()
    }

    fun load(context: Context): List<String> {
        val stored = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "")
            .orEmpty()
        // A missing or blank entry yields an empty list rather than a list holding one blank
        // query.
        if (stored.isBlank()) return emptyList()
        return stored.split(SEPARATOR)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY)
            .apply()
    }
}
