/*
 * Queries a remote goods-search method and turns its reply into a list of JDUnionProduct.
 * fetchProducts nests the search fields as JSON inside a sorted parameter map, has
 * JDUnionSignHelper sign that map, and posts the map plus the signature as a form. The reply goes
 * to parseProducts on OkHttp's background thread. Results and failures reach the caller only
 * through the onSuccess and onError lambdas, never as a return value.
 */
package com.telvetor.app.vendor.jd.api

import android.util.Log
import com.telvetor.app.vendor.jd.model.JDUnionProduct
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedMap
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Both constructor parameters have defaults, so a caller may pass its own OkHttpClient or endpoint
 * URL; the default client sets 15-second connect, read and write timeouts.
 */
class JDUnionApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val endpoint: String = HOST
) {

    /**
     * Work before enqueue runs on the caller's thread, so errors from JSON building or from the
     * MD5 lookup in signing are thrown directly from here. Everything after enqueue is reported
     * through onSuccess or onError on an OkHttp background thread.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun fetchProducts(
        appKey: String,
        appSecret: String,
        unionId: String?,
        subUnionId: String?,
        keyword: String,
        pageIndex: Int,
        pageSize: Int,
        onSuccess: (List<JDUnionProduct>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val timestamp = getTimestamp()
        val goodsReq = JSONObject().apply {
            put("pageIndex", pageIndex)
            put("pageSize", pageSize)
            put("keyword", keyword)
            // unionId is sent under the key pid. A null unionId or subUnionId is left out of the
            // request rather than sent empty.
            unionId?.let { put("pid", it) }
            subUnionId?.let { put("subUnionId", it) }
        }
        val rootParam = JSONObject().apply { put("goodsReqDTO", goodsReq) }

        // The TreeMap keeps keys in ascending order, which the signature depends on, and the form
        // fields use the same order. For example, 360buy_param_json sorts first, before app_key
        // and then format, method, sign_method, timestamp and v.
        val params: SortedMap<String, String> = TreeMap<String, String>().apply {
            put("method", METHOD_GOODS_QUERY)
            put("app_key", appKey)
            put("format", "json")
            put("v", "1.0")
            put("sign_method", "md5")
            put("timestamp", timestamp)
            // The whole goods request goes in as a single JSON string value, so its exact text is
            // what gets signed.
            put("360buy_param_json", rootParam.toString())
        }

        // The signature covers only what is in params at this point. A field added to the form
        // without first being put in params would be unsigned, and sign itself is appended
        // afterwards, outside the signed input.
        val sign = JDUnionSignHelper.sign(params, appSecret)
        val formBody = FormBody.Builder().apply {
            params.forEach { (key, value) -> add(key, value) }
            add("sign", sign)
        }.build()

        val request = Request.Builder()
            .url(endpoint)
            .post(formBody)
            .build()

        // Ensures only the first callback (failure or response) is delivered
        val completed = AtomicBoolean(false)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (completed.compareAndSet(false, true)) {
                    Log.e(TAG, "fetchProducts failure", e)
                    onError(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!completed.compareAndSet(false, true)) return
                // use closes the response and its body on every path below, including the early
                // returns.
                response.use {
                    if (!response.isSuccessful) {
                        Log.e(TAG, "HTTP request failed: ${response.code} ${response.message}")
                        onError(IOException("Unexpected code $response"))
                        return
                    }
                    // string() reads the whole body into memory and can be called only once. A
                    // null body and an all-whitespace body are both reported as errors.
                    val body = response.body?.string()
                    if (body.isNullOrBlank()) {
                        Log.e(TAG, "Empty response body")
                        onError(IllegalStateException("Empty JD response"))
                        return
                    }
                    // Anything thrown by parseProducts, or by onSuccess itself, is caught and
                    // passed to onError.
                    try {
                        val products = parseProducts(body)
                        onSuccess(products)
                    } catch (throwable: Throwable) {
                        Log.e(TAG, "Failed to parse JD response", throwable)
                        onError(throwable)
                    }
                }
            }
        })
    }

    @Throws(JSONException::class)
    internal fun parseProducts(raw: String): List<JDUnionProduct> {
        val wrapper = JSONObject(raw)
        val responseObj = wrapper.optJSONObject("jd_union_open_goods_query_response")
            ?: throw IllegalStateException("Missing response wrapper")
        // The result field holds JSON encoded as a string, so it is parsed a second time. A
        // missing key gives an empty string and fails the blank check.
        val resultRaw = responseObj.optString("result")
        if (resultRaw.isNullOrBlank()) {
            throw IllegalStateException("Empty JD result payload")
        }
        val resultJson = JSONObject(resultRaw)
        // A missing code reads as 0 and is rejected just like any other non-200 value.
        val code = resultJson.optInt("code")
        if (code != 200) {
            val message = resultJson.optString("message", "Unknown JD error")
            throw IllegalStateException("JD API error: $code $message")
        }
        // A missing data array yields an empty list rather than an error.
        val dataArray = resultJson.optJSONArray("data") ?: JSONArray()
        val items = mutableListOf<JDUnionProduct>()
        for (index in 0 until dataArray.length()) {
            // Entries that are not objects, or whose skuId is missing or blank, are skipped, so
            // the list can be shorter than the array.
            val item = dataArray.optJSONObject(index) ?: continue
            val skuId = item.optString("skuId")
            if (skuId.isNullOrBlank()) continue
            val priceInfo = item.optJSONObject("priceInfo")
            val couponInfo = item.optJSONObject("couponInfo")
            val categoryInfo = item.optJSONObject("categoryInfo")
            // Nested fields are null when their parent object or first list entry is absent. Only
            // the first image and the first coupon are used. When the parent is present but the
            // key is missing, optDouble gives NaN: priceInfo {} gives a NaN price, while no
            // priceInfo gives null. A missing inOrderCount30Days becomes 0.
            items += JDUnionProduct(
                skuId = skuId,
                name = item.optString("skuName"),
                imageUrl = item.optJSONObject("imageInfo")?.optJSONArray("imageList")
                    ?.optJSONObject(0)
                    ?.optString("url", null),
                price = priceInfo?.optDouble("price"),
                owner = item.optString("owner", null),
                materialUrl = item.optString("materialUrl", null),
                couponUrl = couponInfo?.optJSONArray("couponList")
                    ?.optJSONObject(0)
                    ?.optString("link", null),
                inOrderCount30Days = item.optLong("inOrderCount30Days"),
                commissionRate = item.optJSONObject("commissionInfo")?.optDouble("commissionRate"),
                categoryId = categoryInfo?.optLong("cid3"),
                categoryName = categoryInfo?.optString("cid3Name", null)
            )
        }
        return items
    }

    private fun getTimestamp(): String {
        // A new SimpleDateFormat is built on every call, so no instance is shared between threads.
        // The output is wall-clock time in Asia/Shanghai, whatever the device's zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        formatter.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return formatter.format(Date())
    }

    companion object {
        private const val HOST = "https://router.jd.com/api"
        private const val METHOD_GOODS_QUERY = "jd.union.open.goods.query"
        private const val TAG = "JDUnionApiClient"
    }
}
