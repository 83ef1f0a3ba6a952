/*
 * A user-added addon's name and manifest URL, compared by value.
 */
package com.norvito.app.settings.addons

data class CustomAddon(
    val name: String,
    val manifestUrl: String
)
