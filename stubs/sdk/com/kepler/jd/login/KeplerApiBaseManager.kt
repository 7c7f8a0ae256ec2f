// Stand-in for JD's closed Kepler SDK (no registry serves it): keeps the debug flag.
package com.kepler.jd.login

object KeplerApiBaseManager {
    var debugEnabled = false
        private set

    @JvmStatic
    fun setDebug(debug: Boolean) {
        debugEnabled = debug
    }
}
