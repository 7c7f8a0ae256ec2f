/*
 * An immutable value type for one product record; only skuId and name are required, and every
 * other field may be null.
 */
package com.telvetor.app.vendor.jd.model

data class JDUnionProduct(
    val skuId: String,
    val name: String,
    val imageUrl: String?,
    val price: Double?,
    val owner: String?,
    val materialUrl: String?,
    val couponUrl: String?,
    val inOrderCount30Days: Long?,
    val commissionRate: Double?,
    val categoryId: Long?,
    val categoryName: String?
)
