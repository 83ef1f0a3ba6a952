/*
 * Turns raw stream metadata into user-facing text: a provider label, a display title, a cleaned
 * description and technical tags. Provider labels fold known names into numbered "Premium Source"
 * labels through the alias table. sanitizeSourceText strips URLs, domains, server tags and
 * provider names, and both the description and tag builders pass their text through it before
 * dropping blank results.
 */
package com.norvito.app.model

/**
 * Maps provider name patterns to numbered "Premium Source" labels. The first
 * matching pattern wins, so more specific names come before shorter ones.
 */
private val providerAliases = listOf(
    "\\bvidlink\\b" to 1,
    "\\bhdghar(?:tv)?\\b" to 2,
    "\\bvideasy\\b" to 3,
    "\\b(moviebox|netmirror)\\b" to 4,
    "\\bdahmer\\b" to 5,
    "\\b(flystream|notorrent)\\b" to 6,
    "\\bvegamovies\\b" to 7,
    "\\bhindmoviez\\b" to 8,
    "\\bvidking\\b" to 9,
    "\\bctghall\\b" to 25,
    "\\bctg\\b" to 10,
    "\\bcinefreak\\b" to 11,
    "\\bmoviesmod\\b" to 12,
    "\\bmovix\\b" to 13,
    "\\b(multiembed|2embed|provider14)\\b" to 14,
    "\\bgoated\\b" to 15,
    "\\bhdstream4u\\b" to 16,
    "\\b(vidsrc|vidsrc-pm|multimovies)\\b" to 17,
    "\\bdesiflix\\b" to 18,
    "\\bmovieblast\\b" to 19,
    "\\b(playimdb|peachify)\\b" to 20,
    "\\b(films365|xdownloader|zinkmovies)\\b" to 21,
    "\\bvidlove\\b" to 22,
    "\\bcinecloud\\b" to 23,
    "\\b(animezey|animizey)\\b" to 24,
    "\\bvidrock\\b" to 26,
    "\\bcineby\\b" to 27
).map { (pattern, number) -> Regex(pattern, RegexOption.IGNORE_CASE) to number }

/**
 * sanitizeSourceText removes these names from free text; some of them have no alias entry, so they
 * are scrubbed but never labelled.
 */
private val serverNamePattern = Regex(
    "\\b(vidlink|hdghar(?:tv)?|videasy|moviebox|netmirror|dahmer|notorrent|vegamovies|hindmoviez|vidking|ctghall|ctg|cinefreak|zinkmovies|flystream|multiembed|films365|vidsrc-pm|vidlove|cinecloud|animezey|animizey|vidrock|cineby|goated|moviesmod|movix|4khdhub|provider14|hdstream4u|multimovies|desiflix|movieblast|playimdb|peachify|smoothpre|va-?player)\\b",
    RegexOption.IGNORE_CASE
)

/**
 * Checks run in priority order: three keywords by substring across source, addon and title, then a
 * numbered label already in the text, then the alias table, then the raw source, the addon, or a
 * generic label. For example, "Source 12" yields "Premium Source 12" before any alias is tried.
 */
fun StreamSource.publicProviderLabel(): String {
    val source = this.source.orEmpty()
    val combined = "$source $addon $title"
    val lower = combined.lowercase()
    if (lower.contains("torrentio")) return "Torrentio"
    if (lower.contains("mediafusion")) return "MediaFusion"
    if (lower.contains("comet")) return "Comet"
    val premium = Regex("(?:premium source|source)\\s*(\\d+)", RegexOption.IGNORE_CASE)
        .find(combined)?.groupValues?.getOrNull(1)
    if (premium != null) return "Premium Source $premium"
    providerAliases.firstNotNullOfOrNull { (pattern, number) ->
        if (pattern.containsMatchIn(combined)) "Premium Source $number" else null
    }?.let { return it }
    return source.takeIf { it.isNotBlank() } ?: addon.ifBlank { "Premium Source" }
}

fun formatAddonDisplayTitle(value: String?): String {
    val trimmed = value.orEmpty().trim()
    if (trimmed.isBlank()) return "Ready to play"
    // Dots between letters or digits become spaces, so "Movie.Name.4K" reads "Movie Name 4K";
    // other dots stay.
    val spaced = trimmed.replace(Regex("(?<=[a-zA-Z0-9])\\.(?=[a-zA-Z0-9])"), " ")
    val letters = spaced.filter { it.isLetter() }
    // Only all-caps text with more than five letters is re-cased; mixed-case or short text returns
    // with just its dots spaced.
    if (letters.length <= 5 || letters != letters.uppercase()) return spaced
    // "MOVIE NAME 4K HDR" becomes "Movie Name 4k Hdr" here, and the fixes below restore "4K" and
    // "HDR".
    var text = spaced.lowercase().split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }
    listOf(
        Regex("\\b4k\\b", RegexOption.IGNORE_CASE) to "4K",
        Regex("\\b1080p\\b", RegexOption.IGNORE_CASE) to "1080p",
        Regex("\\b720p\\b", RegexOption.IGNORE_CASE) to "720p",
        Regex("\\b2160p\\b", RegexOption.IGNORE_CASE) to "2160p",
        Regex("\\bHdr\\b") to "HDR", Regex("\\bDv\\b") to "DV",
        Regex("\\bHevc\\b") to "HEVC", Regex("\\bX265\\b") to "x265", Regex("\\bX264\\b") to "x264",
        Regex("\\bBdremux\\b", RegexOption.IGNORE_CASE) to "BDRemux",
        Regex("\\bWebdl\\b", RegexOption.IGNORE_CASE) to "WEB-DL",
        Regex("\\bWebrip\\b", RegexOption.IGNORE_CASE) to "WEBRip", Regex("\\bAtmos\\b") to "Atmos",
        Regex("\\bTruehd\\b", RegexOption.IGNORE_CASE) to "TrueHD",
        Regex("\\bMkv\\b", RegexOption.IGNORE_CASE) to "MKV",
        Regex("\\bMp4\\b", RegexOption.IGNORE_CASE) to "MP4"
    ).forEach { (pattern, replacement) ->
        text = text.replace(pattern, replacement)
    }
    return text
}

/**
 * The order matters: full URLs go before the bare-domain rule so no scheme fragments remain, and
 * bracketed server tags go before loose tag words. Null input gives an empty string.
 */
fun sanitizeSourceText(value: String?): String {
    var text = value.orEmpty()
    text = text.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), " ")
    text = text.replace(
        Regex("\\b[\\w.-]+\\.(com|app|site|stream|top|vip|fun|dev|org|net|io|co|me|cc|xyz|online|in)\\b", RegexOption.IGNORE_CASE),
        " "
    )
    text = text.replace(Regex("\\[[^\\]]*(server|fsl|ddn)[^\\]]*\\]", RegexOption.IGNORE_CASE), " ")
    text = text.replace(Regex("\\b(fsl(v\\d+)?|ddn)(\\s+server)?\\b", RegexOption.IGNORE_CASE), " ")
    text = text.replace(serverNamePattern, " ")
    text = text.replace(Regex("(?:premium source|source)\\s*\\d+", RegexOption.IGNORE_CASE), " ")
    text = text.replace(Regex("\\b(download|direct stream)\\b", RegexOption.IGNORE_CASE), " ")
    // Rejoins a period left after a gap by the removals; the next step drops a dangling trailing
    // separator.
    text = text.replace(Regex("\\s+\\.") , ".")
    text = text.replace(Regex("\\s+[-|•·]\\s*$"), " ")
    // Runs of two or more separator characters become a space, then all whitespace collapses to
    // single spaces.
    text = text.replace(Regex("[|•·_-]{2,}"), " ")
    return text.replace(Regex("\\s+"), " ").trim()
}

fun StreamSource.publicDescription(): String {
    // The first field that is non-blank after sanitizing wins, so a filename made only of
    // removable tags falls through to the title.
    val raw = listOf(filename, title, rawText.orEmpty())
    return raw.map { sanitizeSourceText(it) }.firstOrNull { it.isNotBlank() } ?: "Ready to play"
}

/**
 * M3U8 and Direct, in any case, become HLS and Direct, and other types pass through. Null fields
 * are dropped, the rest sanitized, blank or "Unknown" entries removed, and distinct keeps the
 * first of any duplicate.
 */
fun StreamSource.publicTechnicalDetails(): List<String> {
    val type = when {
        streamType.equals("M3U8", ignoreCase = true) -> "HLS"
        streamType.equals("Direct", ignoreCase = true) -> "Direct"
        else -> streamType
    }
    return listOfNotNull(
        quality,
        type,
        codec,
        hdr,
        audio,
        languages.takeIf { it.isNotEmpty() }?.joinToString(" / "),
        size,
        subtitles.takeIf { it.isNotEmpty() }?.let { "${it.size} subtitle tracks" }
    ).map { sanitizeSourceText(it) }
        .filter { it.isNotBlank() && !it.equals("Unknown", ignoreCase = true) }
        .distinct()
}
