/*
 * Checks app start: Baichuan initialised, React Native loaded with the new architecture, and the
 * package list holding MainReactPackage first, exactly one JDUnionPackage whose module is named
 * JDUnion, and one AlibcPackage.
 */
package com.telvetor.app

import android.os.Looper
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.shell.MainReactPackage
import com.telvetor.app.vendor.jd.JDUnionPackage
import com.telvetor.taobao.AlibcPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun startInitsBaichuanLoadsReactNativeAndRegistersThePackages() {
        JsSide.app
        // Runs the onSuccess that the Baichuan stub posts; isAlibcInitialized is read only after
        // it.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(MainApplication.isAlibcInitialized)
        // DefaultNewArchitectureEntryPoint.load sets this, so it shows that the entry point's
        // new-architecture branch ran.
        assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
        val packages = JsSide.packages()
        assertTrue(packages[0] is MainReactPackage)
        val jdUnion = packages.filterIsInstance<JDUnionPackage>().single()
        assertEquals(listOf("JDUnion"), jdUnion.createNativeModules(JsSide.context(null)).map { it.name })
        assertEquals(1, packages.filterIsInstance<AlibcPackage>().size)
    }
}
