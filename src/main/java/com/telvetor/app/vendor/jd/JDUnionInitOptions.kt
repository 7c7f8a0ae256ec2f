/*
 * Holds the init settings: the required appKey and appSecret, optional ID fields and a debug flag.
 */
package com.telvetor.app.vendor.jd

internal data class JDUnionInitOptions(
    val appKey: String,
    val appSecret: String,
    val unionId: String?,
    val siteId: String?,
    val positionId: String?,
    val pid: String?,
    val subUnionId: String?,
    val channel: String?,
    val debug: Boolean
)
