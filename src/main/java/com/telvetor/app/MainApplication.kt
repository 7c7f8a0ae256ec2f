/*
 * Acts as the application entry point: it configures the React Native host and starts the Alibaba
 * Baichuan trade SDK before React Native loads. The host's package list combines the autolinked
 * packages with two native packages added by hand. The SDK starts asynchronously, so onCreate
 * returns before the result is known. The init callbacks record that result in the companion flag
 * isAlibcInitialized, which other code can read statically but only this class can change.
 */
package com.telvetor.app

import android.app.Application
import android.util.Log
import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.alibaba.baichuan.trade.biz.AlibcTradeBiz
import com.alibaba.baichuan.trade.common.AlibcTradeCommon
import com.telvetor.app.vendor.jd.JDUnionPackage
import com.telvetor.taobao.AlibcPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost

class MainApplication : Application(), ReactApplication {

    companion object {
        private const val TAG = "MainApplication"

        /**
         * 供 Java 代码调用，检查 SDK 是否已静默初始化
         */
        @JvmStatic
        var isAlibcInitialized = false
            /**
             * Only the init callbacks below write this flag. It stays false until onSuccess runs
             * and is set back to false on failure.
             */
            private set
    }

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            // Each call builds a fresh list from autolinking and then appends the two packages
            // that are registered by hand.
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                    // Packages that cannot be autolinked are added manually here
                    add(JDUnionPackage())
                    add(AlibcPackage())
                }

            override fun getJSMainModuleName(): String = "index"

            // Developer support, such as the bundler connection and the dev menu, is turned on
            // only in debug builds.
            override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

            // Both flags come from BuildConfig fields that are fixed when the app is built.
            override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
            override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
        }

    /**
     * The getter hands this class's reactNativeHost to DefaultReactHost.getDefaultReactHost.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()

        // ========== SDK 静默初始化 ==========
        // 在 Application 启动时立即初始化阿里百川 SDK
        initAlibcSdk()

        // This runs after initAlibcSdk, so the SDK's init has been requested before React Native
        // loads, although its callback may come later.
        loadReactNative(this)
    }

    /**
     * The method logs the context, turns on SDK debug output, checks for a drawable and then
     * starts SDK init with a callback. It returns without waiting for the result.
     */
    private fun initAlibcSdk() {
        Log.d(TAG, "========================================")
        Log.d(TAG, "🔧 [INIT] Starting Alibaba Baichuan SDK initialization")
        Log.d(TAG, "🔧 [INIT] Package: ${packageName}")
        Log.d(TAG, "🔧 [INIT] BuildConfig.DEBUG: ${BuildConfig.DEBUG}")
        Log.d(TAG, "========================================")

        // 始终启用调试模式（包括 Release 构建）
        AlibcTradeCommon.turnOnDebug()
        AlibcTradeBiz.turnOnDebug()
        Log.d(TAG, "🔧 [INIT] Debug modes enabled (AlibcTradeCommon + AlibcTradeBiz)")

        // 检查安全图片资源
        try {
            val res = resources
            // getIdentifier returns 0 for a missing resource, and getDrawable(0) then throws. The
            // catch only logs that error, so SDK init still goes ahead.
            val id = res.getIdentifier("yw_1222", "drawable", packageName)
            res.getDrawable(id)
            Log.d(TAG, "🔧 [INIT] ✅ Security image yw_1222 found in resources")
        } catch (e: Exception) {
            Log.e(TAG, "🔧 [INIT] ❌ Security image yw_1222 NOT FOUND: ${e.message}")
        }

        // The result arrives through this callback, and the isAlibcInitialized flag is the only
        // state the callback changes.
        AlibcTradeSDK.init(this, object : AlibcTradeInitCallback {
            override fun onSuccess() {
                Log.d(TAG, "========================================")
                Log.d(TAG, "🔧 [INIT] ✅ SDK initialization SUCCESS")
                Log.d(TAG, "🔧 [INIT] SecurityGuard should be initialized now")
                Log.d(TAG, "========================================")
                isAlibcInitialized = true
            }

            override fun onFailure(code: Int, msg: String?) {
                Log.e(TAG, "========================================")
                Log.e(TAG, "🔧 [INIT] ❌ SDK initialization FAILED")
                Log.e(TAG, "🔧 [INIT] Error code: $code")
                Log.e(TAG, "🔧 [INIT] Error message: $msg")
                Log.e(TAG, "========================================")
                isAlibcInitialized = false
            }
        }, AlibcTradeSDK.InitStrategy.BEFORE_CALL_API) // 在 callApi 之前初始化
        // init() has returned at this point, but isAlibcInitialized may still be false.
        Log.d(TAG, "🔧 [INIT] AlibcTradeSDK.init() called, waiting for callback...")
    }
}
