/*
 * Tests product search end to end. JDUnionModule is initialised, then fetchProductList goes
 * through JDUnionApiClient to a JDUnionApiStub serving fixed goods, and the resolved array is
 * checked field by field and page by page. It also checks the rejections after a refused init and
 * after a wrong secret, the sign helper against a known MD5, and parseProducts on its own. Each
 * test gets a new stub on a free port and points JDUnionManager.apiClient at it in init. @After
 * stops the server and clears the Kepler stub's refusal flag, which the shared object would
 * otherwise carry into the next test.
 */
package com.telvetor.app.vendor.jd

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.kepler.jd.login.KeplerApiManager
import com.telvetor.app.JsPromise
import com.telvetor.app.JsSide
import com.telvetor.app.vendor.jd.api.JDUnionApiClient
import com.telvetor.app.vendor.jd.api.JDUnionSignHelper
import com.telvetor.stubs.JDUnionApiStub
import java.util.TreeMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchProductListTest {
    /**
     * Accepts only app key "key" with secret "secret".
     */
    private val server = JDUnionApiStub("key", "secret")
    private val jdUnion = JsSide.jdUnion(JsSide.foregroundActivity())

    /**
     * Runs after both property initialisers. The client must be replaced in every test, because
     * each new stub listens on a new port.
     */
    init {
        JDUnionManager.apiClient = JDUnionApiClient(endpoint = server.url)
    }

    @After
    fun stop() {
        server.close()
        KeplerApiManager.refuseInit = false
    }

    private fun call(action: (JsPromise) -> Unit) = JsPromise().also(action).await()

    private fun init(secret: String) =
        call { jdUnion.initializeSDK(JavaOnlyMap.of("appKey", "key", "appSecret", secret, "unionId", "1001"), it) }

    /**
     * Page size 2: the stub's drop((page-1)*size).take(size) gives matches 1–2 on page 1 and
     * matches 3–4 on page 2.
     */
    private fun fetch(page: Int) = call { jdUnion.fetchProductList("耳机", page, 2, it) }

    @Test
    fun fetchProductListResolvesThePageOfMatchingProducts() {
        init("secret")
        val first = fetch(1).value as ReadableArray
        assertEquals(2, first.size())
        val product = first.getMap(0)!!
        assertEquals("100001", product.getString("id"))
        assertEquals("蓝牙耳机 入耳式", product.getString("name"))
        assertEquals(99.0, product.getDouble("price"), 0.0)
        assertEquals("https://img.example/100001.jpg", product.getString("imageUrl"))
        assertEquals("g", product.getString("owner"))
        assertEquals("https://coupon.example/100001", product.getString("couponUrl"))
        assertEquals(1200.0, product.getDouble("inOrderCount30Days"), 0.0)
        assertEquals("耳机", product.getString("categoryName"))
        // Page 2 skips the first two matches, and only one more good holds the keyword, so it
        // holds just 100003.
        val second = fetch(2).value as ReadableArray
        assertEquals(listOf("100003"), (0 until second.size()).map { second.getMap(it)!!.getString("id") })
    }

    @Test
    fun fetchProductListRejectsBeforeInitAndOnAWrongSecret() {
        // Init is refused here, so the fetch that follows meets a module that never became
        // initialised.
        KeplerApiManager.refuseInit = true
        init("secret")
        assertEquals("JD_NOT_INITIALIZED", fetch(1).code)

        KeplerApiManager.refuseInit = false
        // The Kepler stub takes any secret, so this init succeeds. The fetch still rejects,
        // because the API stub accepts requests only from "secret".
        init("wrong")
        assertEquals("JD_FETCH_ERROR", fetch(1).code)
    }

    @Test
    fun signIsTheUpperCaseMd5OfSecretSortedPairsAndSecret() {
        // md5("sa1b2s"), computed outside this code
        val pairs = TreeMap(mapOf("b" to "2", "a" to "1"))
        assertEquals("5EE29085AF57D942F21F1C5BA3C2A90A", JDUnionSignHelper.sign(pairs, "s"))
    }

    @Test
    fun parseProductsSkipsGoodsWithoutSkuIdAndRejectsBadResponses() {
        val client = JDUnionApiClient()
        // The result goes in as a JSON string nested in the response, as the API stub sends it,
        // not as an object.
        fun response(result: String) =
            JSONObject().put("jd_union_open_goods_query_response", JSONObject().put("result", result)).toString()
        val products = client.parseProducts(response("""{"code":200,"data":[{"skuName":"x"},{"skuId":"7","skuName":"y"}]}"""))
        assertEquals(listOf("7"), products.map { it.skuId })
        assertThrows(IllegalStateException::class.java) { client.parseProducts("""{"error_response":{}}""") }
        assertThrows(IllegalStateException::class.java) { client.parseProducts(response("""{"code":403,"data":[]}""")) }
    }
}
