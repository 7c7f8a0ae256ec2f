/*
 * Collects JD_-prefixed string error codes as compile-time constants, one for each kind of
 * failure, so that callers share the same fixed codes.
 */
package com.telvetor.app.vendor.jd

object JDUnionErrorCode {
    const val INIT_ERROR = "JD_INIT_ERROR"
    const val LOGIN_ERROR = "JD_LOGIN_ERROR"
    const val OPEN_ERROR = "JD_OPEN_ERROR"
    const val FETCH_ERROR = "JD_FETCH_ERROR"
    const val BROWSER_ERROR = "JD_BROWSER_ERROR"
    const val NOT_INITIALIZED = "JD_NOT_INITIALIZED"
    const val ACTIVITY_NULL = "JD_ACTIVITY_NULL"
    const val APP_NOT_INSTALLED = "JD_APP_NOT_INSTALLED"
    const val COMPAT_ERROR = "JD_COMPAT_ERROR"
}
