// Stand-in for React Native's native libraries (device-only .so files): SoLoader loads nothing.
package com.telvetor.stubs

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, externalSoMapping: ExternalSoMapping) = Unit

        @JvmStatic
        @Implementation
        fun loadLibrary(shortName: String): Boolean = true
    }
}
