/*
 * Tests the user's own QR page and the scanner flow that starts from it. qrPage() consents, logs
 * in and opens QRCodeActivity. The first test decodes the displayed code with ZXing and checks the
 * cached and saved image files. The second takes the camera permission prompt through a denial and
 * a retry. The third sends codes through CaptureActivity and back into the page, then checks which
 * activity each kind of text starts.
 */
package com.draralio.ace.qrCode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.draralio.ace.AppRule
import com.draralio.ace.await
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.userPath
import com.draralio.net.MD5Util
import com.draralio.qrCode.android.CaptureActivity
import com.draralio.qrCode.createCodeBitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 7: the own QR card (cached, saved to the album) and the scanner's result routed by its kind. */
@RunWith(RobolectricTestRunner::class)
class QRCodeScanTest {
    @get:Rule val app = AppRule()

    private fun qrPage(): QRCodeActivity {
        app.consent()
        app.login()
        return app.open(Intent(app.app, QRCodeActivity::class.java)).get() as QRCodeActivity
    }

    @Test
    fun ownCodeIsCachedAndSavedToTheAlbum() {
        val page = qrPage()
        // The cached image path is keyed by the MD5 of the user id; the file's appearance shows
        // the page wrote its cache.
        val cached = File("${FSDevice.FileSystem.getDefaultAppFilesDir(page)}/draralio/ACE/USER/${MD5Util.getMD5("u2")}_qr_code.jpg")
        await { cached.exists() }
        val bitmap = (page.qrImage.drawable as BitmapDrawable).bitmap
        // The bitmap's ARGB pixels go into an RGBLuminanceSource so that QRCodeReader decodes the
        // exact image on screen.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // Only the ends of the decoded text are checked: a leading $ and a trailing &U==u2$ that
        // carries the user id.
        assertTrue(text.startsWith("$") && text.endsWith("&U==u2$"))

        // Adds an external storage directory so that saving to the album has somewhere to write.
        ShadowEnvironment.addExternalDir("sdcard")
        click("保存图片")
        await { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        // A non-empty file under userPath, again keyed by the user id's MD5, shows the save wrote
        // bytes.
        assertTrue(File(userPath, "${MD5Util.getMD5("u2")}_qr.jpg").length() > 0)
    }

    /** A refused camera offers 继续开启; granting it on that second prompt opens the scanner. */
    @Test
    fun scannerOpensWhenTheCameraIsGrantedOnRetry() {
        qrPage()
        // Setting the rationale flag for CAMERA makes the denial below count as one the app may
        // ask about again, which is the case that offers the retry prompt.
        shadowOf(app.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        click("扫一扫")
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val prompt = app.follow()
        val request = shadowOf(prompt).lastRequestedPermission
        // The denial is delivered by hand, standing for the user refusing the system dialog.
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        await { findText("继续开启") != null }
        // Granted before the retry, so the second request succeeds and the scanner starts.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        click("继续开启")
        await { shadowOf(app.app).nextStartedActivity?.component?.className == CaptureActivity::class.java.name }
    }

    /** A user id (the app's own text or a link's user_id) opens the profile, another link the web page, other text TextActivity. */
    @Test
    fun scanRoutesUserIdsLinksAndText() {
        val page = qrPage()
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        // Each scan consumes two started intents: the scanner request, and then the routed target
        // once the page receives the scanner's result.
        fun scan(frame: Bitmap): Intent {
            click("扫一扫")
            await { shadowOf(app.app).peekNextStartedActivity() != null }
            val request = shadowOf(app.app).nextStartedActivity
            val capture = app.open(request).get() as CaptureActivity
            // onFrame hands the scanner a bitmap to decode in place of a camera picture. Its
            // result code and intent are then given back to the page as the activity result.
            capture.onFrame(frame)
            shadowOf(page).receiveResult(request, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
            return shadowOf(app.app).nextStartedActivity
        }
        fun scan(text: String): Intent {
            var frame: Bitmap? = null
            // createCodeBitmap delivers its bitmap through a callback, so the frame is awaited
            // before scanning.
            createCodeBitmap(text) { frame = it }
            await { frame != null }
            return scan(frame!!)
        }
        await { page.qrImage.drawable is BitmapDrawable }
        // Scanning the page's own code routes to the profile of u2, the logged-in user.
        val own = scan((page.qrImage.drawable as BitmapDrawable).bitmap)
        assertEquals(listOf(MineActivity::class.java.name, "u2"), listOf(own.component!!.className, own.getStringExtra(ArgumentKey.USER_ID.value)))
        val link = scan("https://example.com/u?user_id=u5")
        assertEquals(listOf(MineActivity::class.java.name, "u5"), listOf(link.component!!.className, link.getStringExtra(ArgumentKey.USER_ID.value)))
        val web = scan("https://example.com/page")
        assertEquals(listOf(WebActivity::class.java.name, "https://example.com/page"), listOf(web.component!!.className, web.getStringExtra(ArgumentKey.URL.value)))
        val text = scan("你好")
        assertEquals(listOf(TextActivity::class.java.name, "你好"), listOf(text.component!!.className, text.getStringExtra(ArgumentKey.TEXT.value)))
    }
}
