/*
 * Exposes the union SDK to React Native JavaScript, turning bridge arguments into calls on
 * JDUnionManager and passing each Promise through for the manager to settle. initializeSDK
 * converts the options map into JDUnionInitOptions and needs the Application; loginUser and
 * openProduct need the current foreground Activity and, if none is attached, retry once on the
 * main thread after 100 ms before rejecting. fetchProductList forwards its arguments unchanged.
 */
package com.telvetor.app.vendor.jd

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * 京东联盟 SDK Native Module
 * 
 * 桥接京东联盟官方 SDK 到 React Native JavaScript 层
 */
class JDUnionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up by this string, so renaming it breaks every call from the JS
     * side.
     */
    override fun getName(): String = "JDUnion"

    /**
     * 初始化京东 SDK
     * 
     * @param options 初始化配置项
     * @param promise JS Promise 回调
     */
    @ReactMethod
    fun initializeSDK(options: ReadableMap, promise: Promise) {
        // A missing or null appKey or appSecret becomes an empty string, which initialize rejects
        // as blank; the optional IDs stay null so buildCpsAttachParameter skips them, and debug
        // defaults to false.
        val params = JDUnionInitOptions(
            appKey = options.getString("appKey") ?: "",
            appSecret = options.getString("appSecret") ?: "",
            unionId = getStringOrNull(options, "unionId"),
            siteId = getStringOrNull(options, "siteId"),
            positionId = getStringOrNull(options, "positionId"),
            pid = getStringOrNull(options, "pid"),  // PID 参数（推广位）
            subUnionId = getStringOrNull(options, "subUnionId"),  // 子渠道 ID
            channel = getStringOrNull(options, "channel"),
            debug = getBooleanOrDefault(options, "debug", false)
        )

        // The safe cast turns a context that is not an Application into null, so the call rejects
        // with INIT_ERROR instead of throwing.
        val application = reactContext.applicationContext as? Application
        if (application == null) {
            promise.reject(JDUnionErrorCode.INIT_ERROR, "Unable to acquire application context")
            return
        }

        JDUnionManager.initialize(application, params, promise)
    }

    /**
     * 登录京东账号
     */
    @ReactMethod
    fun loginUser(promise: Promise) {
        // currentActivity can be null, for example between activities or in the background, so it
        // is read again after the delay rather than reused.
        val activity = reactContext.currentActivity
        
        if (activity == null) {
            // 如果没有当前 Activity，尝试延迟获取
            Handler(Looper.getMainLooper()).postDelayed({
                // Only one retry is made; if the Activity is still null the promise rejects with
                // ACTIVITY_NULL and JDUnionManager.login is never called.
                val currentActivity = reactContext.currentActivity
                if (currentActivity != null) {
                    JDUnionManager.login(currentActivity, promise)
                } else {
                    promise.reject(
                        JDUnionErrorCode.ACTIVITY_NULL,
                        "Activity is unavailable. Please retry from foreground."
                    )
                }
            }, 100)
        } else {
            JDUnionManager.login(activity, promise)
        }
    }

    /**
     * 拉取商品列表
     * 
     * @param keyword 搜索关键词
     * @param page 页码
     * @param size 每页数量
     * @param promise JS Promise 回调
     */
    @ReactMethod
    fun fetchProductList(keyword: String, page: Int, size: Int, promise: Promise) {
        // page and size reach the API client unchanged; no range check happens here.
        JDUnionManager.fetchProducts(keyword, page, size, promise)
    }

    /**
     * 打开商品页面
     * 
     * @param productId 商品 ID（SKU ID 或商品 URL）
     * @param promise JS Promise 回调
     */
    @ReactMethod
    fun openProduct(productId: String, promise: Promise) {
        val activity = reactContext.currentActivity
        
        if (activity == null) {
            // Same single 100 ms retry as loginUser, so JDUnionManager.openProduct is only called
            // from here with a non-null Activity.
            Handler(Looper.getMainLooper()).postDelayed({
                val currentActivity = reactContext.currentActivity
                if (currentActivity != null) {
                    JDUnionManager.openProduct(currentActivity, productId, promise)
                } else {
                    promise.reject(
                        JDUnionErrorCode.ACTIVITY_NULL,
                        "Activity is unavailable. Please retry from foreground."
                    )
                }
            }, 100)
        } else {
            JDUnionManager.openProduct(activity, productId, promise)
        }
    }

    // 辅助方法：安全获取字符串
    private fun getStringOrNull(options: ReadableMap, key: String): String? {
        // Checking hasKey and isNull first turns an absent key and an explicit JS null alike into
        // Kotlin null.
        return if (options.hasKey(key) && !options.isNull(key)) {
            options.getString(key)
        } else null
    }

    // 辅助方法：安全获取布尔值（带默认值）
    private fun getBooleanOrDefault(options: ReadableMap, key: String, defaultValue: Boolean): Boolean {
        // An absent or null key yields defaultValue instead of a boolean read from it.
        return if (options.hasKey(key) && !options.isNull(key)) {
            options.getBoolean(key)
        } else defaultValue
    }
}
