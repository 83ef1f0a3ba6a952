/*
 * Holds the route strings for settings navigation: plain constants name fixed screens, and each
 * pattern with a braced placeholder is paired with a builder that puts a real value into that
 * slot.
 */
package com.norvito.app.settings.navigation

object SettingsRoute {
    const val SETTINGS = "settings"
    const val PROFILE = "profile"
    const val APPEARANCE = "appearance"
    const val PLAYBACK = "playback"
    const val DEBRID = "debrid"
    const val ADDONS = "addons"
    const val NOTIFICATIONS = "notifications"
    const val INTEGRATIONS = "integrations"
    const val PREMIUM_SOURCES = "premium_sources"
    const val STORAGE = "storage"
    const val DEVELOPER = "developer"
    const val ABOUT = "about"
    const val LEGAL = "legal"
    const val USER_MANAGEMENT = "user_management"
    const val ANALYTICS = "analytics"
    const val UPDATES = "updates"
    const val ADMIN_DASHBOARD = "admin_dashboard"
    const val ADDON_MANAGER = "addon_manager"

    const val DEBRID_DETAIL = "debrid_detail/{provider}"
    /**
     * Builds the concrete route for DEBRID_DETAIL, so debridDetail("x") gives "debrid_detail/x";
     * the value is inserted as is, so a slash inside it adds an extra path segment.
     */
    fun debridDetail(provider: String): String = "debrid_detail/$provider"

    const val ADDON_DETAIL = "addon_detail/{addon}"
    fun addonDetail(addon: String): String = "addon_detail/$addon"

    const val USER_DETAILS = "user_details/{userId}"
    fun userDetails(userId: String): String = "user_details/$userId"
}
