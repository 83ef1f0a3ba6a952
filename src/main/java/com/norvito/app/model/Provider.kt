/*
 * Holds a provider's id, name and logo, none of which may be null.
 */
package com.norvito.app.model

data class Provider(val id: Int, val name: String, val logo: String)
