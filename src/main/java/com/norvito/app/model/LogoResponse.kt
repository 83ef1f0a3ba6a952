/*
 * Wraps a list of Logo entries as one value object.
 */
package com.norvito.app.model

data class LogoResponse(val logos: List<Logo>)
