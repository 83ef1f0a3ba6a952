package com.norvito.app

/**
 * The build's version, which Gradle would generate; the Maven build keeps it here.
 */
object BuildConfig {
    const val VERSION_CODE = 80
    const val VERSION_NAME = "2.2.4-beta"
}
