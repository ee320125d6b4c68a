/*
 * Thin wrapper that hands MD5 hashing to FSDigest.md5 unchanged.
 */
package com.draralio.net

import com.draralio.common.udid.FSDigest

object MD5Util {

    /**
     * 32 lowercase hex digits.
     */
    fun getMD5(content: String): String = FSDigest.md5(content)
}
