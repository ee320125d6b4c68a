package com.draralio.net

/**
 * Request signature: MD5 of the params sorted by key, joined as "k=v" with "&", followed by the
 * salt.
 */
object SignUtil {

    const val SALT = "SIGN_SALT_PLACEHOLDER"

    fun getSign(params: Map<String, String>, salt: String): String {
        val content = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return MD5Util.getMD5(content + salt)
    }
}
