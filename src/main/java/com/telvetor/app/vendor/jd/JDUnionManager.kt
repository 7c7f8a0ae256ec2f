/*
 * Holds one process-wide set of union credentials and drives the Kepler SDK for setup, account
 * login, product search and opening item pages, settling one React Native Promise per request.
 * initialize must run first: it stores the options in the object's fields, and only the SDK's
 * success callback sets initialized, which login, fetchProducts and openProduct each check through
 * ensureInitialized. fetchProducts hands the stored key, secret and union IDs to apiClient and
 * turns the results into bridge data with JDUnionSerializer. openProduct sends promotion links to
 * openJDUrlPage and other input, reduced to a SKU ID, to openItemDetailsPage, both carrying
 * attribution parameters and falling back to a browser intent.
 */
package com.telvetor.app.vendor.jd

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Promise
import com.telvetor.app.vendor.jd.api.JDUnionApiClient
import com.kepler.jd.Listener.AsyncInitListener
import com.kepler.jd.Listener.LoginListener
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiBaseManager
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KeplerAttachParameter

/**
 * JD Union SDK 管理器
 * 
 * 负责京东联盟 SDK 的初始化、登录、商品检索和跳转。
 */
object JDUnionManager {
    private const val TAG = "JDUnionManager"

    /**
     * Becomes true only in the SDK's success callback and false in its failure callback, so it
     * stays false while asyncInitSdk is still running and any call made in that window is rejected
     * as not initialized.
     */
    internal var initialized = false
        private set

    /**
     * Credentials and attribution IDs from the last initialize call that passed the blank check;
     * fetchProducts and buildCpsAttachParameter read them, and they are overwritten before the SDK
     * answers, so a failed start still leaves the new values stored.
     */
    private var appKey = ""
    private var appSecret = ""
    private var unionId: String? = null
    private var siteId: String? = null
    private var positionId: String? = null
    private var pid: String? = null  // PID 参数（推广位）
    private var subUnionId: String? = null  // 子渠道 ID
    private var application: Application? = null

    /** The JD Union API client that fetchProducts uses; a caller may point it at another endpoint. */
    var apiClient = JDUnionApiClient()

    /**
     * 初始化京东 SDK
     */
    internal fun initialize(app: Application, options: JDUnionInitOptions, promise: Promise) {
        // Blank means empty or whitespace only, so an appKey that the module turned from missing
        // into an empty string is rejected here before any field is changed.
        if (options.appKey.isBlank() || options.appSecret.isBlank()) {
            promise.reject(
                JDUnionErrorCode.INIT_ERROR,
                "appKey/appSecret cannot be empty"
            )
            return
        }

        application = app
        appKey = options.appKey
        appSecret = options.appSecret
        unionId = options.unionId
        siteId = options.siteId
        positionId = options.positionId
        pid = options.pid
        subUnionId = options.subUnionId

        KeplerApiBaseManager.setDebug(options.debug)
        try {
            // The promise is settled later from one of the listener callbacks, not when this call
            // returns; the catch below only covers exceptions thrown synchronously while starting
            // the call.
            KeplerApiManager.asyncInitSdk(
                app,
                options.appKey,
                options.appSecret,
                options.channel ?: "", // 渠道参数，未提供时为空
                object : AsyncInitListener {
                    override fun onSuccess() {
                        Log.i(TAG, "✅ SDK 初始化成功")
                        initialized = true
                        promise.resolve(null)
                    }

                    override fun onFailure() {
                        Log.e(TAG, "❌ SDK 初始化失败（检查 appKey/appSecret 或网络）")
                        initialized = false
                        promise.reject(
                            JDUnionErrorCode.INIT_ERROR,
                            "JD SDK initialization failed"
                        )
                    }
                }
            )
        } catch (throwable: Throwable) {
            Log.e(TAG, "❌ SDK 初始化异常", throwable)
            promise.reject(
                JDUnionErrorCode.INIT_ERROR,
                "Exception: ${throwable.message}",
                throwable
            )
        }
    }

    /**
     * 登录京东账号
     */
    fun login(activity: Activity?, promise: Promise) {
        // The init check runs before the Activity check, so a call made before initialization is
        // reported as NOT_INITIALIZED even when activity is also null.
        if (!ensureInitialized(promise)) return
        
        if (activity == null) {
            promise.reject(JDUnionErrorCode.ACTIVITY_NULL, "Activity is null")
            return
        }

        // Login runs through the SDK's web view service; on authFailed the SDK's numeric code is
        // passed through only inside the rejection message text.
        KeplerApiManager.getWebViewService().login(
            activity,
            object : LoginListener {
                override fun authSuccess() {
                    promise.resolve(null)
                }

                override fun authFailed(errorCode: Int) {
                    promise.reject(
                        JDUnionErrorCode.LOGIN_ERROR,
                        "Login failed: $errorCode"
                    )
                }
            }
        )
    }

    /**
     * 拉取商品列表
     */
    fun fetchProducts(keyword: String, page: Int, size: Int, promise: Promise) {
        // Of the stored IDs only unionId and subUnionId reach the API client; siteId, positionId
        // and pid are used only in the attribution parameters for opening pages.
        if (!ensureInitialized(promise)) return

        try {
            // Results and errors arrive through the two callbacks, which may run after this
            // returns; the catch handles only exceptions thrown while issuing the request.
            apiClient.fetchProducts(
                appKey, appSecret, unionId, subUnionId, keyword, page, size,
                onSuccess = { products -> promise.resolve(JDUnionSerializer.serializeProducts(products)) },
                onError = { error -> promise.reject(JDUnionErrorCode.FETCH_ERROR, error.message, error) }
            )
        } catch (throwable: Throwable) {
            promise.reject(JDUnionErrorCode.FETCH_ERROR, throwable.message, throwable)
        }
    }

    /**
     * 打开商品页面
     */
    fun openProduct(activity: Activity?, skuIdOrUrl: String, promise: Promise) {
        if (!ensureInitialized(promise)) return
        
        if (activity == null) {
            promise.reject(JDUnionErrorCode.ACTIVITY_NULL, "Activity is null")
            return
        }
        
        // 检查是否为京东联盟推广链接
        if (isPromotionUrl(skuIdOrUrl)) {
            Log.i(TAG, "  🔗 检测到京东联盟推广链接，直接打开...")
            openProductViaUrl(activity, skuIdOrUrl, promise)
            return
        }
        
        // 提取 SKU ID
        val skuId = extractSkuId(skuIdOrUrl)
        // Built fresh on each call from the stored fields, so it reflects whatever the latest
        // initialize stored.
        val cpsParameter = buildCpsAttachParameter()
        // Lets the listener settle the promise once: after one status has been handled, any later
        // non-zero status is ignored instead of resolving or rejecting a second time.
        var promiseSettled = false

        try {
            KeplerApiManager.getWebViewService().openItemDetailsPage(
                skuId,
                cpsParameter,
                activity,
                object : OpenAppAction {
                    override fun onStatus(status: Int) {
                        if (promiseSettled && status != 0) {
                            // 只在首次调用 promise 时处理，避免重复回调
                            return
                        }

                        val statusText = when (status) {
                            0 -> "开始打开"
                            1 -> "成功打开"
                            2 -> "跳转中"
                            3 -> "打开错误"
                            4 -> "京东APP未安装"
                            else -> "未知状态"
                        }

                        // Status 0 only marks the start and leaves the promise pending; 1
                        // resolves, 4 hands off to the browser, and 2, 3 or any unknown code
                        // rejects with OPEN_ERROR carrying the number.
                        when (status) {
                            0 -> return
                            1 -> {
                                Log.i(TAG, "✅ 商品页打开成功")
                                promiseSettled = true
                                promise.resolve(null)
                            }
                            4 -> {
                                Log.w(TAG, "⚠️ 京东APP未安装，使用浏览器")
                                promiseSettled = true
                                // The browser address is built by putting skuId into the item-page
                                // template, so if extraction fell back to the raw input, that text
                                // is inserted unchanged.
                                openFallbackBrowser(activity, "https://item.jd.com/${skuId}.html", promise)
                            }
                            else -> {
                                Log.e(TAG, "❌ 打开失败: $status ($statusText)")
                                promiseSettled = true
                                promise.reject(
                                    JDUnionErrorCode.OPEN_ERROR,
                                    "Failed to open, status: $status"
                                )
                            }
                        }
                    }
                },
                0
            )
        } catch (throwable: Throwable) {
            Log.e(TAG, "❌ 打开商品异常", throwable)
            promise.reject(
                JDUnionErrorCode.OPEN_ERROR,
                "Exception: ${throwable.message}",
                throwable
            )
        }
    }
    
    /**
     * 通过 URL 打开商品（支持完整推广链接）
     */
    private fun openProductViaUrl(activity: Activity, url: String, promise: Promise) {
        // Same status rules and once-only settling as openProduct, except that the browser
        // fallback receives the original promotion URL untouched.
        val cpsParameter = buildCpsAttachParameter()
        var promiseSettled = false

        try {
            KeplerApiManager.getWebViewService().openJDUrlPage(
                url,
                cpsParameter,
                activity,
                object : OpenAppAction {
                    override fun onStatus(status: Int) {
                        if (promiseSettled && status != 0) {
                            return
                        }

                        val statusText = when (status) {
                            0 -> "开始打开"
                            1 -> "成功打开"
                            2 -> "跳转中"
                            3 -> "打开错误"
                            4 -> "京东APP未安装"
                            else -> "未知状态"
                        }

                        when (status) {
                            0 -> return
                            1 -> {
                                Log.i(TAG, "✅ URL 打开成功")
                                promiseSettled = true
                                promise.resolve(null)
                            }
                            4 -> {
                                Log.w(TAG, "⚠️ 京东APP未安装，使用浏览器")
                                promiseSettled = true
                                openFallbackBrowser(activity, url, promise)
                            }
                            else -> {
                                Log.e(TAG, "❌ 打开 URL 失败: $status ($statusText)")
                                promiseSettled = true
                                promise.reject(
                                    JDUnionErrorCode.OPEN_ERROR,
                                    "Failed to open URL, status: $status"
                                )
                            }
                        }
                    }
                },
                0
            )
        } catch (throwable: Throwable) {
            Log.e(TAG, "❌ 打开 URL 异常", throwable)
            promise.reject(JDUnionErrorCode.OPEN_ERROR, "Exception: ${throwable.message}", throwable)
        }
    }

    /**
     * 浏览器回退方案
     */
    private fun openFallbackBrowser(activity: Activity, url: String, promise: Promise) {
        // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task; startActivity throws when no
        // app can handle the URL, which lands in the catch and rejects with BROWSER_ERROR.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
            Log.i(TAG, "✅ 已使用浏览器打开: $url")
            // Resolves as soon as the intent is handed off; it does not wait for the page to load.
            promise.resolve(null)
        } catch (ex: Exception) {
            Log.e(TAG, "❌ 浏览器打开失败", ex)
            promise.reject(
                JDUnionErrorCode.BROWSER_ERROR,
                "Failed to open browser: ${ex.message}"
            )
        }
    }

    /**
     * Each ID is attached only when non-null; an exception while attaching is logged and the
     * parameter is returned with whatever was added before it, so opening a page never fails at
     * this step.
     */
    private fun buildCpsAttachParameter(): KeplerAttachParameter {
        val parameter = KeplerAttachParameter()
        try {
            // 基础参数
            unionId?.let { parameter.putKeplerAttachParameter("unionId", it) }
            siteId?.let { parameter.putKeplerAttachParameter("siteId", it) }
            
            // 推广位 ID
            positionId?.let { id ->
                // SDK 使用 int 类型接收 positionId，超出 Int 范围的值不注入
                val longVal = id.toLongOrNull()
                // Only a value that parses as a Long above Int.MAX_VALUE is held back:
                // "3000000000" is skipped with these logs, while "123456" is attached; a
                // non-numeric string is attached as given.
                if (longVal != null && longVal > Int.MAX_VALUE) {
                    Log.e(TAG, "❌ 推广位ID ($id) 超出 SDK 支持范围！")
                    Log.e(TAG, "   京东 SDK setPositionId(int) 不支持此 ID。")
                    Log.e(TAG, "   扩展字段注入经实测无效，将导致归因失败。")
                    Log.e(TAG, "   👉 解决方案：请务必使用服务端 API 转链，获取 clickURL 后传给 openProduct()")
                    // 不注入错误的值，避免污染归因
                } else {
                    parameter.putKeplerAttachParameter("positionId", id)
                }
            }
            
            // PID 参数
            pid?.let { parameter.putKeplerAttachParameter("pid", it) }
            
            // 子渠道 ID
            subUnionId?.let { parameter.putKeplerAttachParameter("subunionId", it) }
        } catch (throwable: Throwable) {
            Log.w(TAG, "⚠️ CPS 参数注入失败", throwable)
        }
        return parameter
    }

    /**
     * 判断是否为京东联盟推广链接
     */
    private fun isPromotionUrl(url: String): Boolean {
        // Plain substring tests anywhere in the input with no URL parsing, so a match in any part
        // of the string routes it to openProductViaUrl.
        return url.contains("jingfen.jd.com") || 
               url.contains("union-click.jd.com") ||
               url.contains("u.jd.com")
    }
    
    /**
     * 从输入中提取 SKU ID
     * 支持：
     * - 纯数字（直接返回）
     * - https://item.jd.com/12345.html
     * - https://item.m.jd.com/product/12345.html
     */
    private fun extractSkuId(input: String): String {
        // 如果是纯数字，直接返回
        if (input.matches(Regex("^\\d+$"))) {
            // Digits only need no parsing, e.g. "12345" is returned as is.
            return input
        }

        // 尝试从标准商品页 URL 提取
        val patterns = listOf(
            Regex("item\\.jd\\.com/(\\d+)\\.html"),
            Regex("item\\.m\\.jd\\.com/product/(\\d+)\\.html"),
            Regex("sku=(\\d+)"),
            Regex("/(\\d+)\\.html")
        )

        for (pattern in patterns) {
            val match = pattern.find(input)
            if (match != null) {
                // Group 1 holds the captured digits; getOrNull guards the index even though each
                // pattern here defines one group.
                match.groupValues.getOrNull(1)?.let { return it }
            }
        }

        // 降级方案：返回原始输入
        return input
    }

    /**
     * Rejects the promise itself, so each caller must return at once on false and must not settle
     * that promise again.
     */
    private fun ensureInitialized(promise: Promise): Boolean {
        if (!initialized) {
            promise.reject(
                JDUnionErrorCode.NOT_INITIALIZED,
                "JD SDK not initialized"
            )
            return false
        }
        return true
    }
}
