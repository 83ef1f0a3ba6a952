/*
 * Direction of a seek, choosing the arrow side in SeekIndicator.
 */
package com.norvito.app.player

enum class SeekSide { LEFT, RIGHT }
