/*
 * Tests JDUnionModule's bridge methods against the Kepler stub. It covers initializeSDK's key and
 * secret checks and the options it passes on, and loginUser's outcomes. It also covers
 * openProduct's three paths: into the JD app with CPS parameters, out to the browser when the app
 * is missing, and rejection when starting an activity fails. Each test builds a resumed activity
 * and its module, and every call waits in JsPromise.await, which runs the stubs' posted callbacks.
 * KeplerApiManager is a shared object, so @After clears its refusal and sign-in failure settings.
 */
package com.telvetor.app.vendor.jd

import android.app.Activity
import android.content.pm.PackageInfo
import com.facebook.react.bridge.JavaOnlyMap
import com.kepler.jd.login.KeplerApiBaseManager
import com.kepler.jd.login.KeplerApiManager
import com.telvetor.app.JsPromise
import com.telvetor.app.JsSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JDUnionModuleTest {
    private val activity = JsSide.foregroundActivity()
    private val jdUnion = JsSide.jdUnion(activity)

    @After
    fun reset() {
        KeplerApiManager.refuseInit = false
        KeplerApiManager.loginFailureCode = null
    }

    private fun call(action: (JsPromise) -> Unit) = JsPromise().also(action).await()

    /**
     * JavaOnlyMap.of takes alternating keys and values, so options come in pairs such as "appKey",
     * "key".
     */
    private fun init(vararg options: Any?) = call { jdUnion.initializeSDK(JavaOnlyMap.of(*options), it) }

    /**
     * Full valid options. With the default positionId the open test expects no positionId in the
     * launch; with "3003" it expects 3003.
     */
    private fun initGood(positionId: String = "3100000000") = init(
        "appKey", "key", "appSecret", "secret", "unionId", "1001", "siteId", "2002",
        "positionId", positionId, "pid", "1001_2002_3003", "subUnionId", "sub", "channel", "telvetor", "debug", true
    )

    /**
     * Lets the Kepler stub's getPackageInfo check pass, so it starts the JD app instead of
     * reporting status 4.
     */
    private fun installJdApp() = shadowOf(activity.packageManager)
        .installPackage(PackageInfo().apply { packageName = KeplerApiManager.JD_APP_PACKAGE })

    /**
     * Takes and removes the oldest started intent, so each check sees the intent from the call
     * just made.
     */
    private fun startedIntent() = shadowOf(activity).nextStartedActivity

    @Test
    fun initializeSdkChecksCredentialsPassesOptionsAndSettlesFromTheSdk() {
        // KeplerApiBaseManager keeps the debug flag across tests, so it is given a known value
        // first.
        KeplerApiBaseManager.setDebug(false)
        // A blank key and a missing secret each reject. debug true in these calls must not reach
        // the SDK, as the assertion after the loop shows.
        for (blank in listOf(init("appKey", " ", "appSecret", "secret", "debug", true), init("appKey", "key", "debug", true))) {
            assertEquals("JD_INIT_ERROR", blank.code)
        }
        assertFalse(KeplerApiBaseManager.debugEnabled)

        // A null code means the init resolved. The debug flag and the channel then show that the
        // options reached the Kepler stubs.
        assertEquals(null, initGood().code)
        assertTrue(KeplerApiBaseManager.debugEnabled)
        assertEquals("telvetor", KeplerApiManager.channel)

        // The refused init rejects, and the module then counts as uninitialised for later calls.
        KeplerApiManager.refuseInit = true
        assertEquals("JD_INIT_ERROR", initGood().code)
        assertEquals("JD_NOT_INITIALIZED", call { jdUnion.loginUser(it) }.code)
        assertEquals("JD_NOT_INITIALIZED", call { jdUnion.openProduct("100012", it) }.code)
    }

    @Test
    fun loginUserSignsInOrRejects() {
        initGood()
        assertEquals(null, call { jdUnion.loginUser(it) }.code)

        // The stub answers authFailed(7), and that code must surface in the module's message.
        KeplerApiManager.loginFailureCode = 7
        val failed = call { jdUnion.loginUser(it) }
        assertEquals("JD_LOGIN_ERROR", failed.code)
        assertTrue(failed.message!!.contains("7"))

        // JsSide.jdUnion(null) builds a context that never saw onHostResume, so it has no current
        // activity.
        assertEquals("JD_ACTIVITY_NULL", call { JsSide.jdUnion(null).loginUser(it) }.code)
    }

    @Test
    fun openProductStartsTheJdAppWithTheCpsParameters() {
        installJdApp()
        initGood()
        // The sku 100012 is taken from the item URL, as the query below shows.
        assertEquals(null, call { jdUnion.openProduct("https://item.m.jd.com/product/100012.html", it) }.code)
        // The launch must name the JD app's package. Its data carries the sku and the attached
        // pairs; note the key subunionId.
        val data = startedIntent().apply { assertEquals(KeplerApiManager.JD_APP_PACKAGE, `package`) }.data!!
        assertEquals("100012", data.getQueryParameter("sku"))
        assertEquals("1001", data.getQueryParameter("unionId"))
        assertEquals("2002", data.getQueryParameter("siteId"))
        assertEquals("1001_2002_3003", data.getQueryParameter("pid"))
        assertEquals("sub", data.getQueryParameter("subunionId"))
        assertNull(data.getQueryParameter("positionId"))

        // Re-initialising replaces the positionId for later opens.
        initGood(positionId = "3003")
        call { jdUnion.openProduct("100012", it) }
        assertEquals("3003", startedIntent().data!!.getQueryParameter("positionId"))
    }

    @Test
    fun openProductFallsBackToTheBrowserWithoutTheJdApp() {
        initGood()
        // Without the JD app the Kepler stub reports status 4 and the module opens the item page
        // in the browser, with the query string ?sku=1 dropped.
        assertEquals(null, call { jdUnion.openProduct("https://item.jd.com/100012.html?sku=1", it) }.code)
        assertEquals("https://item.jd.com/100012.html", startedIntent().dataString)

        // A link that is not an item page is opened exactly as given.
        val link = "https://u.jd.com/AbCdEf"
        assertEquals(null, call { jdUnion.openProduct(link, it) }.code)
        assertEquals(link, startedIntent().dataString)
    }

    @Test
    fun openProductRejectsAFailedOpenOnceAndAFailedBrowser() {
        initGood()
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the browser fallback fails.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("JD_BROWSER_ERROR", call { jdUnion.openProduct("100012", it) }.code)

        // With the JD app present, the stub's startActivity throws as well and reports status 3.
        // The module must reject exactly once, with no second settle from a fallback.
        installJdApp()
        val failed = call { jdUnion.openProduct("100012", it) }
        assertEquals("JD_OPEN_ERROR", failed.code)
        assertEquals(1, failed.settlements.get())
    }
}
