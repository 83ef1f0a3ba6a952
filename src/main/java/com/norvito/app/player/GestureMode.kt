/*
 * Direction a drag in the player gesture layer is locked to.
 */
package com.norvito.app.player

enum class GestureMode {
    NONE, HORIZONTAL, VERTICAL
}
