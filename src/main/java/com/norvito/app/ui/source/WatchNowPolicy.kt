/*
 * Holds default selection settings: an ordered integer list, two integer sets, a millisecond
 * window and a flag.
 */
package com.norvito.app.ui.source

internal data class WatchNowPolicy(
  val priority: List<Int> = listOf(27, 26, 3, 9, 13, 19, 7, 8, 12, 2, 11, 16, 4),
  val fallbackOnly: Set<Int> = setOf(18, 6, 10, 20),
  val blocked: Set<Int> = setOf(14),
  val selectionWindowMs: Long = 900L,
  val preferNon4k: Boolean = true,
)
