/*
 * Fixed flags for a debug build, with the new architecture and Hermes both on.
 */
package com.telvetor.app

/**
 * What the Android build generates for a debug build; with no Gradle build here, the app holds it.
 */
object BuildConfig {
    const val DEBUG = true
    const val IS_NEW_ARCHITECTURE_ENABLED = true
    const val IS_HERMES_ENABLED = true
}
