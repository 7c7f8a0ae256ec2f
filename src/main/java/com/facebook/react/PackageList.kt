/*
 * Supplies React Native with one package, MainReactPackage, whatever host is passed; the host
 * argument is never read.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * React Native's Gradle plugin generates this list of autolinked packages into an app; with no Gradle
 * build here, the app holds it. No library is autolinked, so it holds React Native's main package.
 */
class PackageList(@Suppress("UNUSED_PARAMETER") reactNativeHost: ReactNativeHost) {
    /**
     * Built anew on every read.
     */
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
