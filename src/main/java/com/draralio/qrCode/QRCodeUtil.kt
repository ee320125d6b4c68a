/*
 * Encodes a string as a 400 by 400 QR code with UTF-8 text, medium error correction and a
 * one-module margin, then passes the bitmap to success. The function returns at once, before the
 * work is done. On a WriterException or IllegalArgumentException the stack trace is printed and
 * success is never called.
 */
package com.draralio.qrCode

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Hashtable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// 二维码生成
fun createCodeBitmap(url: String, success: (bitmap: Bitmap) -> Unit) {
    // Dispatchers.Main runs both the encoding and the callback on the main thread.
    GlobalScope.launch(Dispatchers.Main) {
        val multiFormatWriter = MultiFormatWriter()
        val bitMatrix: BitMatrix
        val hintMap = Hashtable<EncodeHintType, Any>()
        hintMap[EncodeHintType.CHARACTER_SET] = "utf-8"                // 设置字符转码格式
        hintMap[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.M    // 设置二维码容错
        hintMap[EncodeHintType.MARGIN] = 1                            // 设置边框大小
        try {
            bitMatrix = multiFormatWriter.encode(
                    url,
                    BarcodeFormat.QR_CODE, 400, 400,
                    hintMap
            )
            val barcodeEncoder = BarcodeEncoder()
            success(barcodeEncoder.createBitmap(bitMatrix))
        } catch (e: WriterException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

}
