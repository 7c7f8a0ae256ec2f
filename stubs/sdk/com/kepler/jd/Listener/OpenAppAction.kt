// Stand-in for JD's closed Kepler SDK (no registry serves it): see KeplerApiManager.
package com.kepler.jd.Listener

interface OpenAppAction {
    fun onStatus(status: Int)
}
