/*
 * Signs a request by hashing every sorted key and value placed between two copies of the secret.
 */
package com.telvetor.app.vendor.jd.api

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.SortedMap

object JDUnionSignHelper {

    // Upper-case hex MD5 of: secret + sorted key/value pairs + secret
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sign(params: SortedMap<String, String>, appSecret: String): String {
        // Example: params {a=1, b=2} with secret s hash the UTF-8 text "sa1b2s".
        val builder = StringBuilder(appSecret)
        params.forEach { (key, value) ->
            builder.append(key).append(value)
        }
        builder.append(appSecret)
        val md5 = MessageDigest.getInstance("MD5")
        val digest = md5.digest(builder.toString().toByteArray(Charsets.UTF_8))
        // Each byte gives two hex digits even when negative, so -1 becomes ff, and the result is
        // upper-cased.
        return digest.joinToString(separator = "") { b ->
            String.format(Locale.US, "%02x", b)
        }.uppercase(Locale.US)
    }
}
