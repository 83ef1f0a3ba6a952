/*
 * Pairs a username with a name in one immutable value with generated equality.
 */
package com.norvito.app.integrations

data class TraktProfile(
    val username: String,
    val name: String,
)
