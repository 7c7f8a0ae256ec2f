/*
 * Runs one scripted JDUnion session under Robolectric and prints each outcome instead of asserting
 * it. It prints whether Baichuan initialised and the module names, then calls initializeSDK,
 * loginUser, fetchProductList and openProduct in that order, waiting for each promise before the
 * next call. Options come from JVM system properties: unset ones are left out of the init map or
 * replaced by defaults (empty keyword, page 1, size 10). Product search goes to a local
 * JDUnionApiStub that is built with the same appKey and appSecret the init receives.
 */
package com.telvetor.app

import android.content.pm.PackageInfo
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.kepler.jd.login.KeplerApiManager
import com.telvetor.app.vendor.jd.JDUnionManager
import com.telvetor.app.vendor.jd.api.JDUnionApiClient
import com.telvetor.stubs.JDUnionApiStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): Robolectric is Android, which creates MainApplication; this class is React
 * Native and the JavaScript side, calling JDUnion with the -D options given.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun option(name: String): String? = System.getProperty(name)

    /**
     * Each call gets a fresh JsPromise, starts the method and blocks in await until it settles,
     * printing for example "loginUser: resolved null".
     */
    private fun call(method: String, action: (JsPromise) -> Unit) = println("$method: ${JsPromise().also(action).await()}")

    @Test
    fun start() {
        // The Baichuan stub answers init by posting to the main looper, so the looper must run
        // before isAlibcInitialized is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("isAlibcInitialized: ${MainApplication.isAlibcInitialized}")
        val activity = JsSide.foregroundActivity()
        println("modules: ${JsSide.moduleNames().joinToString()}")
        val jdUnion = JsSide.jdUnion(activity)
        // toBoolean gives false for null or any text but "true" in any case. Only with the package
        // installed does the Kepler stub start the JD app rather than report it missing.
        if (option("jdApp").toBoolean()) {
            shadowOf(activity.packageManager)
                .installPackage(PackageInfo().apply { packageName = KeplerApiManager.JD_APP_PACKAGE })
        }
        // use stops the stub's HTTP server even when a step throws, such as await's
        // AssertionError.
        JDUnionApiStub(option("appKey") ?: "", option("appSecret") ?: "").use { server ->
            JDUnionManager.apiClient = JDUnionApiClient(endpoint = server.url)
            val names = listOf("appKey", "appSecret", "unionId", "positionId", "pid", "subUnionId", "channel")
            // Only options that are set go into the map, so the module sees a missing key rather
            // than an empty one.
            val options = JavaOnlyMap().apply { names.forEach { name -> option(name)?.let { putString(name, it) } } }
            call("initializeSDK") { jdUnion.initializeSDK(options, it) }
            call("loginUser") { jdUnion.loginUser(it) }
            call("fetchProductList") {
                // toInt throws NumberFormatException when page or size is not a number.
                jdUnion.fetchProductList(option("keyword") ?: "", option("page")?.toInt() ?: 1, option("size")?.toInt() ?: 10, it)
            }
            call("openProduct") { jdUnion.openProduct(option("product") ?: "", it) }
            // nextStartedActivity takes the oldest intent not yet read, or null when openProduct
            // started none.
            val started = shadowOf(activity).nextStartedActivity
            // An intent that names no package prints as "(any app)".
            println("started: ${started?.run { "$action ${`package` ?: "(any app)"} $dataString" } ?: "nothing"}")
        }
    }
}
