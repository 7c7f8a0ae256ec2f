/*
 * Plays React Native's host in tests. It reads MainApplication's package list through its
 * ReactNativeHost, builds bridge React contexts on the application and picks JDUnionModule out of
 * the packages. JsPromise records how a native call settles. A test first gets an activity, then
 * the module for it. Each module call takes a JsPromise, and await must follow: callbacks that the
 * stubs post to the main looper run only while await idles it.
 */
package com.telvetor.app

import android.app.Activity
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.telvetor.app.vendor.jd.JDUnionModule
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part that React Native plays on a device: it takes MainApplication's packages and creates
 * their native modules on a React context of the application, with a foreground activity or none.
 */
object JsSide {
    /**
     * The cast throws ClassCastException unless Robolectric's application is a MainApplication.
     */
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    /** getPackages is protected: read it as React Native does, through the host. */
    @Suppress("UNCHECKED_CAST")
    fun packages(): List<ReactPackage> =
        ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>

    /**
     * Robolectric's setup drives the activity through create, start and resume, so it is the
     * resumed activity a module can start intents from.
     */
    fun foregroundActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * A fresh context on every call. onHostResume makes the activity its current one; with null
     * the context has none, the case JDUnionModuleTest expects to reject with JD_ACTIVITY_NULL.
     */
    fun context(activity: Activity?) = BridgeReactContext(app).apply { activity?.let { onHostResume(it) } }

    /** The names of the native modules: a BaseReactPackage lists them, the others create them. */
    fun moduleNames(): List<String> = packages().flatMap { p ->
        (p as? BaseReactPackage)?.getReactModuleInfoProvider()?.getReactModuleInfos()?.keys
            ?: p.createNativeModules(context(null)).map { it.name }
    }

    /**
     * BaseReactPackage packages are skipped, so their modules are never built here. Each remaining
     * package gets its own new context, and first throws NoSuchElementException when no module is
     * named JDUnion.
     */
    fun jdUnion(activity: Activity?): JDUnionModule = packages().filter { it !is BaseReactPackage }
        .flatMap { it.createNativeModules(context(activity)) }.first { it.name == "JDUnion" } as JDUnionModule
}

/** The JavaScript side's promise: records how it settles, and how often. */
class JsPromise : Promise {
    /**
     * Counted down on the first settle. Later settles still add to settlements but find the latch
     * already open.
     */
    private val latch = CountDownLatch(1)
    /**
     * The number of resolve or reject calls, so a test can check that a promise settled exactly
     * once.
     */
    val settlements = AtomicInteger()
    /**
     * Volatile, so values written on another thread are seen by the thread waiting in await.
     */
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    /**
     * Leaves code as it was, so a promise that was rejected earlier still prints as rejected.
     */
    override fun resolve(value: Any?) {
        this.value = value
        settle()
    }

    /**
     * Every other reject overload ends here. Without a message the throwable's own message is
     * kept, so reject(code, IOException("timeout")) records "timeout".
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code
        this.message = message ?: throwable?.message
        settle()
    }

    /**
     * The count is raised before the latch opens, so a waiter that await releases already sees it.
     */
    private fun settle() {
        settlements.incrementAndGet()
        latch.countDown()
    }

    /**
     * Each overload hands its parts to the four-argument reject and passes null for the rest.
     */
    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)

    /** Runs the main looper, and waits for other threads, until the promise settles. */
    fun await(): JsPromise {
        // Up to 100 rounds. Each advances the main looper's clock by 100 ms and runs what is due,
        // then waits up to 100 ms of real time for other threads. That allows about 10 s of looper
        // time before the AssertionError.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Checked after every idle, so a callback that a stub has just posted settles the
            // promise in the first round.
            if (latch.await(100, TimeUnit.MILLISECONDS)) return this
        }
        throw AssertionError("the promise never settled")
    }

    /**
     * Only code decides resolved or rejected, giving for example "rejected JD_FETCH_ERROR: …".
     */
    override fun toString() = if (code == null) "resolved ${value}" else "rejected $code: $message"
}
