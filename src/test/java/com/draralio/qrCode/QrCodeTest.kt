/*
 * Generates a QR bitmap for a URL with createCodeBitmap and runs the main looper so its callback
 * delivers the bitmap. It then decodes the pixels with ZXing's QRCodeReader and expects the same
 * text back.
 */
package com.draralio.qrCode

import android.graphics.Bitmap
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {
    @Test
    fun qrBitmapDecodesBackToItsText() {
        var bitmap: Bitmap? = null
        createCodeBitmap("https://example.com/u?id=42") { bitmap = it }
        // The bitmap arrives through the main looper. Without idle() it stays null and the !!
        // below throws.
        shadowOf(Looper.getMainLooper()).idle()
        val image = bitmap!!
        val pixels = IntArray(image.width * image.height)
        // getPixels copies ARGB ints row by row with a stride of the image width, the layout
        // RGBLuminanceSource reads.
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        val source = RGBLuminanceSource(image.width, image.height, pixels)
        assertEquals("https://example.com/u?id=42", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
