/*
 * Readies React Native's native side: SoLoader is set up with the merged library mapping first,
 * then the new architecture loads when the build flag allows.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.telvetor.app.BuildConfig

/**
 * React Native's Gradle plugin generates this entry point into an app; with no Gradle build here, the
 * app holds it.
 */
object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(context: Context) {
        SoLoader.init(context, OpenSourceMergedSoMapping)
        // BuildConfig holds this flag as a constant true, so the branch always runs.
        if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
            DefaultNewArchitectureEntryPoint.load()
        }
    }
}
