package com.norvito.app.viewmodel

import com.norvito.app.model.StreamSource

/**
 * True when any field contains text like "Premium Source 2", ignoring case.
 */
private fun StreamSource.isNumberedPremiumSource(): Boolean {
    val haystack = "${addon} ${source ?: ""} $title $filename"
    return Regex("premium source\\s+\\d+", RegexOption.IGNORE_CASE).containsMatchIn(haystack)
}
