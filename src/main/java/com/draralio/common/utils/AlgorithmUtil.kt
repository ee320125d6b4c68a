/*
 * Encrypts a string with AES/CBC/PKCS5Padding and converts bytes to and from Base64 text, so
 * ciphertext can be stored or passed around as a string.
 */
package com.draralio.common.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

val normalKey = "YOUR_AES_KEY_16B"


fun String.encryptAES(key: String? = null): ByteArray {
    var realKey = key ?: normalKey

    // AES key is the key bytes padded or cut to 16 bytes; the same 16 bytes serve as IV
    val keyArr = ByteArray(16)
    val byt = realKey.toByteArray()
    // Kotlin's toByteArray gives UTF-8 bytes, so a 20-byte key keeps its first 16 bytes and a
    // 10-byte key ends in six zero bytes.
    for (i in 0 until byt.size.coerceAtMost(keyArr.size)) {
        keyArr[i] = byt[i]
    }

    val secretKeySpec = SecretKeySpec(keyArr, "AES")
    val ivSpec = IvParameterSpec(keyArr)

    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec)
    // Padding always adds 1 to 16 bytes: 5 plaintext bytes give 16 bytes of output, and 16 give
    // 32.
    return cipher.doFinal(this.toByteArray())
}

fun ByteArray.base64Encode(): String = Base64.encodeToString(this, Base64.DEFAULT)

fun String.base64Decode(): ByteArray = Base64.decode(this, Base64.DEFAULT)
