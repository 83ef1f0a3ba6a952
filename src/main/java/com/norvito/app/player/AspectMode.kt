/*
 * Seven aspect modes, each with a title string, such as "16:9" for RATIO_16_9.
 */
package com.norvito.app.player

enum class AspectMode(val title: String) {
    FIT("Fit"),
    FILL("Fill"),
    ZOOM("Zoom"),
    CROP("Crop"),
    RATIO_16_9("16:9"),
    RATIO_16_10("16:10"),
    STRETCH("Stretch");
}
