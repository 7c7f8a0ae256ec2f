// Stand-in for JD's closed Kepler SDK (no registry serves it): the CPS pairs attached to an open.
package com.kepler.jd.sdk.bean

class KeplerAttachParameter {
    val pairs = LinkedHashMap<String, String>()

    fun putKeplerAttachParameter(key: String, value: String) {
        pairs[key] = value
    }
}
