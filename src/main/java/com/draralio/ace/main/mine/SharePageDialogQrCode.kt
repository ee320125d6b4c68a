package com.draralio.ace.main.mine

import android.content.res.Resources
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.draralio.common.entity.UserEntity
import com.draralio.qrCode.BarcodeEncoder
import java.util.Hashtable

/**
 * Encodes url as a 400x400 QR code, shows it in imageCode, then hands the same bitmap to
 * saveImage. If encoding fails, the error is only logged, so nothing is shown or saved.
 */
internal  suspend fun SharePageDialog.createQrCode(url: String, userEntity: UserEntity, cover: String) {
    val writer = MultiFormatWriter()
    val hints = Hashtable<EncodeHintType, Any>()
    // UTF-8 so that non-ASCII characters in the url encode correctly.
    hints[EncodeHintType.CHARACTER_SET] = "utf-8" // 设置字符集编码类型
    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.M
    // One-module quiet zone instead of ZXing's default of four, leaving more room for the code
    // itself.
    hints[EncodeHintType.MARGIN] = 1 //设置margin

    try {
        val bitMatrix = writer.encode(
                url, BarcodeFormat.QR_CODE, 400, 400, hints)
        val barcodeEncoder = BarcodeEncoder()
        val bitmap = barcodeEncoder.createBitmap(bitMatrix)
        imageCode.setImageBitmap(bitmap)
        saveImage(userEntity,cover, bitmap)
    } catch (e: WriterException) {
        e.printStackTrace()
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }
}

/**
 * This text as a 400x400 QR code, with the same settings as createQrCode. Encoding errors are
 * thrown to the caller.
 */
internal fun String.getQrcode(): Bitmap {
    val hints = Hashtable<EncodeHintType, Any>()
    hints[EncodeHintType.CHARACTER_SET] = "utf-8"
    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.M
    hints[EncodeHintType.MARGIN] = 1
    return BarcodeEncoder().createBitmap(MultiFormatWriter().encode(this, BarcodeFormat.QR_CODE, 400, 400, hints))
}

/**
 * Scales the code to the 106dp width of the poster's code view, without filtering, so the
 * modules keep sharp edges in the saved image.
 */
internal fun Bitmap.setImageWidth(): Bitmap {
    val width = (106 * Resources.getSystem().displayMetrics.density).toInt()
    return Bitmap.createScaledBitmap(this, width, height * width / this.width, false)
}
