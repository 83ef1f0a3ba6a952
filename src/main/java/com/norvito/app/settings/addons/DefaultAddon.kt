/*
 * A preinstalled addon's name, URL and description, compared by value.
 */
package com.norvito.app.settings.addons

data class DefaultAddon(
    val name: String,
    val url: String,
    val description: String
)
