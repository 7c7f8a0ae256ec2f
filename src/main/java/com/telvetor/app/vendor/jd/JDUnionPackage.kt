/*
 * Gives React Native one native module and no view managers; each call builds a new JDUnionModule
 * on the given context, so every context gets its own module.
 */
package com.telvetor.app.vendor.jd

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 注册京东联盟 Native Module
 */
class JDUnionPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(JDUnionModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
