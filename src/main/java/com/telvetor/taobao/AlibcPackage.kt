/*
 * Returns empty lists of modules and view managers on every call, so listing it among the app's
 * packages adds nothing the JavaScript side can reach.
 */
package com.telvetor.taobao

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 阿里百川 package. The Baichuan SDK is initialized by MainApplication; no module of it is named
 * anywhere, so it registers none.
 */
class AlibcPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
