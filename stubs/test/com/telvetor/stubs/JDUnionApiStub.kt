/*
 * Stand-in for JD Union's API router, which cannot be reached from here: a small HTTP server on
 * 127.0.0.1 that answers jd.union.open.goods.query for one app key and secret, checking the request's
 * MD5 sign and paging the goods of jd-goods.json (beside this file) whose name holds the keyword.
 */
package com.telvetor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request body is form-decoded and checked for key, sign and method in that order; the first
 * mismatch returns an error_response, otherwise the goods page comes back with its result nested
 * as a JSON string, always with status 200.
 */
class JDUnionApiStub(private val appKey: String, private val appSecret: String) : AutoCloseable {
    private val catalog = JSONArray(javaClass.getResource("jd-goods.json")!!.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/api"

    private fun answer(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }
            .associate { pair ->
                val (key, value) = pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
                key to value
            }
        val body = when {
            form["app_key"] != appKey -> refusal("app_key is unknown")
            form["sign"] != sign(form - "sign") -> refusal("sign is wrong")
            form["method"] != "jd.union.open.goods.query" -> refusal("method is unknown")
            else -> goodsQuery(JSONObject(form["360buy_param_json"]).getJSONObject("goodsReqDTO"))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sign(pairs: Map<String, String>): String {
        val text = appSecret + pairs.toSortedMap().entries.joinToString("") { it.key + it.value } + appSecret
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
    }

    private fun goodsQuery(request: JSONObject): JSONObject {
        val keyword = request.optString("keyword")
        val pageIndex = request.optInt("pageIndex", 1)
        val pageSize = request.optInt("pageSize", 20)
        // Matching is a plain, case-sensitive substring test on skuName, not the real service's
        // search.
        val matches = (0 until catalog.length()).map { catalog.getJSONObject(it) }
            .filter { it.getString("skuName").contains(keyword) }
        val page = matches.drop((pageIndex - 1) * pageSize).take(pageSize)
        val result = JSONObject().put("code", 200).put("data", JSONArray(page))
        return JSONObject().put("jd_union_open_goods_query_response", JSONObject().put("code", "0").put("result", result.toString()))
    }

    private fun refusal(description: String) =
        JSONObject().put("error_response", JSONObject().put("code", "19").put("en_desc", description))

    override fun close() = server.stop(0)
}
