/*
 * Converts the product list from the API client into a React Native array of maps, one per product
 * in list order, which fetchProducts resolves back to JavaScript.
 */
package com.telvetor.app.vendor.jd

import com.telvetor.app.vendor.jd.model.JDUnionProduct
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * 商品序列化工具
 * 
 * 将 Kotlin 数据类转换为 React Native WritableMap
 */
object JDUnionSerializer {
    fun serializeProducts(products: List<JDUnionProduct>): WritableArray {
        // Empty input gives an empty array.
        val array = Arguments.createArray()
        products.forEach { product ->
            array.pushMap(serializeProduct(product))
        }
        return array
    }

    private fun serializeProduct(product: JDUnionProduct): WritableMap {
        val map = Arguments.createMap()
        // skuId is published under the key "id", and id and name are written for every product.
        map.putString("id", product.skuId)
        map.putString("name", product.name)
        // Nullable fields are left out when null, so JavaScript sees the key missing rather than
        // null.
        product.imageUrl?.let { map.putString("imageUrl", it) }
        product.materialUrl?.let { map.putString("materialUrl", it) }
        product.couponUrl?.let { map.putString("couponUrl", it) }
        product.owner?.let { map.putString("owner", it) }
        product.price?.let { map.putDouble("price", it) }
        product.inOrderCount30Days
            ?.let { map.putDouble("inOrderCount30Days", it.toDouble()) }
        product.commissionRate?.let { map.putDouble("commissionRate", it) }
        product.categoryId?.let { map.putDouble("categoryId", it.toDouble()) }
        product.categoryName?.let { map.putString("categoryName", it) }
        return map
    }
}
