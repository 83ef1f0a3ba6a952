/*
 * Turns touches on a full-size player layer into tap and drag callbacks. Taps and drags run in two
 * separate pointerInput blocks on one Box, and double taps are routed by which half of the width
 * they hit. gestureMode is shared by the drag start, move and end handlers and is reset on each
 * start and end, so every drag picks its direction afresh. Horizontal drags report each step plus
 * a final end call, and vertical drags go to the left or right handler by where the direction was
 * locked.
 */
package com.norvito.app.player

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

@Composable
fun GestureLayer(
    dragGesturesEnabled: Boolean = true,
    onSingleTap: () -> Unit,
    onDoubleTapLeft: () -> Unit,
    onDoubleTapRight: () -> Unit,
    onHorizontalDrag: (deltaX: Float, isEnd: Boolean) -> Unit,
    onLeftVerticalDrag: (deltaY: Float) -> Unit,
    onRightVerticalDrag: (deltaY: Float) -> Unit
) {
    // Held in Compose state so the drag handlers read and write one value across a gesture; NONE
    // means no direction is locked yet.
    var gestureMode by remember { mutableStateOf(GestureMode.NONE) }
    var isLeftSide = true

    val tapGestures: suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit = remember(onSingleTap, onDoubleTapLeft, onDoubleTapRight) {
        {
            detectTapGestures(
                onDoubleTap = { offset ->
                    if (offset.x < size.width / 2f) {
                        onDoubleTapLeft()
                    } else {
                        onDoubleTapRight()
                    }
                },
                onTap = { onSingleTap() }
            )
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .pointerInput(Unit, tapGestures)
        .pointerInput(dragGesturesEnabled) {
            // When drags are off, the block returns without detecting anything, and the key
            // restarts it when the flag changes.
            if (!dragGesturesEnabled) return@pointerInput
            detectDragGestures(
                onDragStart = { _ ->
                    gestureMode = GestureMode.NONE
                },
                onDragEnd = {
                    when (gestureMode) {
                        GestureMode.HORIZONTAL -> {
                            // A zero delta with isEnd true marks the end; vertical drags get no
                            // end call.
                            onHorizontalDrag(0f, true)
                        }
                        else -> {}
                    }
                    gestureMode = GestureMode.NONE
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    val dx = dragAmount.x
                    val dy = dragAmount.y

                    if (gestureMode == GestureMode.NONE) {
                        // Checks each single movement, not a running total: dx 20 and dy -8 lock
                        // HORIZONTAL, moves under 15 on both axes are consumed but not forwarded,
                        // and a tie locks VERTICAL.
                        if (kotlin.math.abs(dx) >= 15f || kotlin.math.abs(dy) >= 15f) {
                            gestureMode = if (kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
                                GestureMode.HORIZONTAL
                            } else {
                                GestureMode.VERTICAL
                            }
                            isLeftSide = change.position.x < size.width / 2f
                        }
                    }

                    when (gestureMode) {
                        GestureMode.HORIZONTAL -> {
                            onHorizontalDrag(dx, false)
                        }
                        GestureMode.VERTICAL -> {
                            if (isLeftSide) {
                                onLeftVerticalDrag(dy)
                            } else {
                                onRightVerticalDrag(dy)
                            }
                        }
                        else -> {}
                    }
                }
            )
        })
}
