// Stands in for the camera scanning screen. There is no camera here: the frame to scan is a picture,
// one picked from the album or one handed to onFrame. The decoding itself is zxing's.
package com.draralio.qrCode.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import com.draralio.ace.R
import com.draralio.common.utils.PhotoCode
import com.draralio.common.utils.openAlbum
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import java.util.Hashtable

/**
 * Scans one code and finishes with RESULT_OK and the decoded text under CODED_CONTENT. A frame
 * without a code leaves the screen open for the next one.
 */
class CaptureActivity : Activity() {

    companion object {
        const val CODED_CONTENT = "codedContent"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        verticalLayout {
            gravity = Gravity.CENTER
            backgroundColor = Color.BLACK
            textView(R.string.scan_qr) {
                textColor = Color.WHITE
                textSize = 17f
            }
            button("从相册选择") {
                onClick { openAlbum(this@CaptureActivity) }
            }.lparams { topMargin = dip(20) }
        }
    }

    /**
     * One camera frame: decoded on the spot, and on success the screen returns the text.
     */
    fun onFrame(frame: Bitmap) {
        val text = decode(frame)
        if (text == null) {
            toast("未发现二维码")
            return
        }
        setResult(RESULT_OK, Intent().putExtra(CODED_CONTENT, text))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == PhotoCode.PHOTO_REQUEST_ALBUM.value && resultCode == RESULT_OK && uri != null) {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let { onFrame(it) }
        }
    }

    private fun decode(frame: Bitmap): String? {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val hints = Hashtable<DecodeHintType, Any>()
        hints[DecodeHintType.CHARACTER_SET] = "utf-8"
        hints[DecodeHintType.TRY_HARDER] = true
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels))), hints).text
        } catch (e: NotFoundException) {
            null
        }
    }
}
