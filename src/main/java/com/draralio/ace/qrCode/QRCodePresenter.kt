/*
 * Drives the screen that shows the signed-in user's QR card and scans other codes. initData fills
 * in the nickname and avatar, then initQRCode either loads a cached JPEG named from the MD5 of the
 * user ID or encodes a fresh 400x400 QR bitmap, shows it and writes it to that cache. saveImage
 * runs a storage permission check that depends on the API level, and only then does saveQrCodeView
 * snapshot the qrContainer view into userPath and pass it to the album helper. The host activity
 * must forward onRequestPermissionsResult and onActivityResult here, because the storage grant
 * flow and scan results both resume in those methods by matching request codes.
 */
package com.draralio.ace.qrCode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.TextView

import com.androidadvance.topsnackbar.TSnackbar
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ActivityRequestCode
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.AppConfig
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.userPath
import com.draralio.common.utils.hasPermission
import com.draralio.common.utils.saveImageToAlum
import com.draralio.net.MD5Util
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlCircle
import com.draralio.qrCode.BarcodeEncoder
import com.draralio.qrCode.android.CaptureActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File
import java.io.FileOutputStream
import java.util.Hashtable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class QRCodePresenter(val activity: QRCodeActivity) : BasePresenter(activity) {

    /**
     * Request codes for storage grants, shared by runtime permission requests and the all-files
     * settings screen, so onRequestPermissionsResult and onActivityResult both branch on them.
     * onActivityResult also checks ActivityRequestCode.APP_SCAN.code, so these values must differ
     * from it.
     */
    private val REQUEST_STORAGE_QR_INIT_CODE = 10
    private val REQUEST_STORAGE_QR_SAVE_CODE = 20

    /**
     * Holds the camera explanation banner only while the prompt is pending; it stays null when
     * camera access is already held, which makes the dismiss calls in startScan no-ops.
     */
    var cameraSnackbar: TSnackbar? = null
    /**
     * Holds the most recent storage banner; each new request overwrites it, and it is dismissed
     * when the matching grant result comes back.
     */
    var storageSnackbar: TSnackbar? = null

    fun initData() {
        val userEntity = AppConfig.userEntity
        activity.nickname.text = userEntity.nickName
        userEntity.avatarUrls?.let {
            // Only the first avatar URL is used; on an empty list, first() throws
            // NoSuchElementException.
            activity.avatar.loadUrlCircle(it.first())
        }
        // Passing true builds the cache path from getDefaultAppFilesDir rather than userPath.
        initQRCode(true)
    }

    // usePrivateDir 为 true 时使用应用私有目录，否则使用用户目录
    private fun initQRCode(usePrivateDir: Boolean) {
        // Both branches give a directory, and the file name is added below. Example: private dir D
        // gives D/draralio/ACE/USER.
        val qrCodeUserPath =
                if (usePrivateDir) "${FSDevice.FileSystem.getDefaultAppFilesDir(activity)}" + File.separator + "draralio" + File.separator + "ACE" + File.separator + "USER"
                else userPath

        // The name is keyed by the MD5 of the user ID, so each account has its own cached image
        // and a different user never gets another user's card.
        val imageName = MD5Util.getMD5(AppConfig.userEntity.userID) + "_qr_code.jpg"
        val filePath = qrCodeUserPath + File.separator + imageName
        // The payload is wrapped in literal dollar signs, with the user ID after &U==.
        // onActivityResult parses exactly this shape, so changing it here breaks recognition of
        // scanned cards.
        val qr = "${'$'}复制文字到『高手APP』，或使用『高手APP』扫一扫此二维码来关注我吧&U==${AppConfig.userEntity.userID}${'$'}"
        // A cache hit skips encoding entirely, and this method never refreshes the file, so a
        // changed payload shows only after the cached file is removed.
        if (File(filePath).exists()) {
            activity.qrImage.loadUrl(filePath, cacheAble = false)
        } else {
            // Launching on Dispatchers.Main keeps setImageBitmap on the UI thread; the encode and
            // the file write run on that same thread.
            GlobalScope.launch(Dispatchers.Main) {
                val multiFormatWriter = MultiFormatWriter()
                val hints = Hashtable<EncodeHintType, Any>()
                hints[EncodeHintType.CHARACTER_SET] = "utf-8"
                // M-level error correction and a one-module quiet zone; the 400, 400 passed to
                // encode set the requested output size in pixels.
                hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.M
                hints[EncodeHintType.MARGIN] = 1
                try {
                    val bitMatrix = multiFormatWriter.encode(qr, BarcodeFormat.QR_CODE, 400, 400, hints)
                    // 将二维码转换为图片
                    val barcodeEncoder = BarcodeEncoder()
                    val bitmap = barcodeEncoder.createBitmap(bitMatrix)
                    // The image is shown before the write, so the code stays on screen even if
                    // saving it to the cache fails.
                    activity.qrImage.setImageBitmap(bitmap)

                    // 写入到文件
                    val dstName = imageName
                    val storePath = qrCodeUserPath
                    val dir = File(storePath)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val file = File(storePath, dstName)
                    // Deleting before writing removes any stale file of the same name.
                    if (file.exists())
                        file.delete()
                    FileOutputStream(file).use { out ->

                        if (dstName.endsWith(".png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                        }

                        out.flush()
                    }

                } catch (ex: WriterException) {
                    ex.printStackTrace()
                } catch (ex: IllegalArgumentException) {
                    ex.printStackTrace()
                }
            }

        }
    }

    /**
     * Entry point for saving. The write happens only once storage access is confirmed, which may
     * be later, through one of the result callbacks.
     */
    fun saveImage() {
        requestStoragePermissionForSave()
    }

    /**
     * Shown before the system camera prompt so the reason is visible next to it. LENGTH_INDEFINITE
     * keeps it up until startScan's success or error callback dismisses it.
     */
    private fun describeCameraPermission(): TSnackbar {
        val snackbar = TSnackbar.make(activity.window.decorView, "相机权限说明: 申请相机使用权限，实现扫码功能，如果拒绝开启将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.WHITE)
        val view = snackbar.view
        view.setPadding(10, 150, 10, 2);
        view.setBackgroundColor(Color.GRAY)
        val textView = view.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }

    fun startScan() {
        // The banner is created only when camera access is missing. checkPermissionWithAlert then
        // covers both the granted and the prompt cases, and both of its callbacks clear the
        // banner.
        if (!activity.hasPermission(Manifest.permission.CAMERA)) {
            cameraSnackbar = describeCameraPermission()
        }
        activity.checkPermissionWithAlert("没有拍摄权限，无法扫描二维码😢\n拍摄权限说明:用于扫描二维码及拍照等功能，如果拒绝开启将无法使用上述功能", success = {
            cameraSnackbar?.dismiss()
            activity.startActivityForResult(Intent(activity, CaptureActivity::class.java), ActivityRequestCode.APP_SCAN.code)
        }, error = {
            cameraSnackbar?.dismiss()
        }
                , permission = Manifest.permission.CAMERA)
    }

    private fun requestStoragePermissionForInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                initQRCode(false)
            } else {
                storageSnackbar = describeStoragePermissionWithAction(REQUEST_STORAGE_QR_INIT_CODE)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                initQRCode(false)
            } else {
                storageSnackbar = describeStoragePermission()
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_STORAGE_QR_INIT_CODE)
            }
        } else {
            initQRCode(false)
        }
    }

    /**
     * Three paths by API level. From R on, it needs all-files access; if that is missing, a banner
     * offers the settings screen, and the outcome arrives in onActivityResult. From M to Q, it
     * asks for read and write at runtime, and the outcome arrives in onRequestPermissionsResult.
     * Below M, the install-time grant is enough and it saves at once.
     */
    private fun requestStoragePermissionForSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                saveQrCodeView()
            } else {
                storageSnackbar = describeStoragePermissionWithAction(REQUEST_STORAGE_QR_SAVE_CODE)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                saveQrCodeView()
            } else {
                storageSnackbar = describeStoragePermission()
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_STORAGE_QR_SAVE_CODE)
            }
        } else {
            saveQrCodeView()
        }
    }

    /**
     * A banner with no action, shown alongside the runtime permission dialog.
     */
    private fun describeStoragePermission():TSnackbar {
        val snackbar = TSnackbar.make(activity.window.decorView, "外部存储权限说明: 用于读取写入外部存储的媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.WHITE)
        val view = snackbar.view
        view.setPadding(10, 80, 10, 2);
        view.setBackgroundColor(Color.GRAY)
        val textView = view.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }
    /**
     * The action button opens the all-files access screen for this package. The request code
     * carried through startActivityForResult tells onActivityResult whether to resume init or
     * save.
     */
    private fun describeStoragePermissionWithAction(requestStorageCode: Int): TSnackbar {
        val snackbar = TSnackbar.make(activity.window.decorView, "外部存储权限说明: 用于读取保存相册的媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.RED)
        val clickListener = View.OnClickListener {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data =
                    Uri.parse("package:${activity.packageName}")
            activity.startActivityForResult(intent, requestStorageCode)
        }
        snackbar.setAction("去设置", clickListener)
        val view = snackbar.view
        view.setPadding(10, 80, 10, 2);
        view.setBackgroundColor(Color.GRAY)
        val textView = view.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }

    /**
     * Re-checks both permissions rather than reading grantResults, and dismisses the banner first
     * in every outcome, so it never outlives the dialog.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_STORAGE_QR_INIT_CODE) {
            storageSnackbar?.dismiss()
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                initQRCode(false)
            } else {
                showToast("存储权限获取失败")
            }
        } else if (requestCode == REQUEST_STORAGE_QR_SAVE_CODE) {
            storageSnackbar?.dismiss()
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                saveQrCodeView()
            } else {
                showToast("存储权限获取失败")
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The storage branches apply only from R on, matching the API levels where the settings
        // screen is offered.
        if (requestCode == REQUEST_STORAGE_QR_INIT_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storageSnackbar?.dismiss()
            if (Environment.isExternalStorageManager()) {
                initQRCode(false)
            } else {
                showToast("存储权限获取失败")
            }
        }

        if (requestCode == REQUEST_STORAGE_QR_SAVE_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storageSnackbar?.dismiss()
            if (Environment.isExternalStorageManager()) {
                saveQrCodeView()
            } else {
                showToast("存储权限获取失败")
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCode.APP_SCAN.code) {
            val result = data?.getStringExtra("codedContent")

            result?.let {
                if (it.startsWith("http://") || it.startsWith("https://")) {
                    val userID = Uri.parse(it).getQueryParameter("user_id")
                    if (userID == null || userID.isEmpty()) {
                        jumpToWeb(it)
                    } else {
                        jumpToMine(userID)
                    }
                } else if (it.startsWith("${'$'}复制文字到『高手APP』")) {
                    // replace removes every dollar sign, not just the trailing one; if nothing is
                    // left, no screen opens.
                    val userID = it.split("&U==").last().replace("$","")
                    if (userID.isNotEmpty())
                        jumpToMine(userID)
                } else {
                    activity.startActivity<TextActivity>(ArgumentKey.TEXT.value to result)
                }
            }
        }
    }

    /**
     * Saves the whole qrContainer view, not just the QR bitmap, under a _qr.jpg name that differs
     * from the _qr_code.jpg cache name, so the two files never overwrite each other in userPath.
     */
    private fun saveQrCodeView() {
        val view = activity.qrContainer
        val imageName = MD5Util.getMD5(AppConfig.userEntity.userID) + "_qr.jpg"
        val imagePath = userPath

        // Invoked on the UI thread; when success is false it does nothing, so the user sees no
        // message.
        val callBack: (Boolean, String) -> Unit = { success, filePath ->
            if (success) {
                activity.saveImageToAlum(filePath)
                showToast("已保存到相册")
            }
        }

        val filePath = imagePath + File.separator + imageName
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
        // The drawing cache must be enabled before drawingCache is read. If no cache can be built,
        // the bitmap is null and the save is skipped without feedback.
        view.isDrawingCacheEnabled = true
        val bitmap = view.drawingCache
        if (bitmap != null) {
            // doAsync moves compression and file I/O off the UI thread. The bitmap is the view's
            // own cache, so the cache is disabled only in finally, after the write, because
            // disabling it destroys that cache.
            view.doAsync {
                try {
                    // 写入到文件
                    val dir = File(imagePath)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }

                    val file = File(imagePath, imageName)
                    if (file.exists())
                        file.delete()
                    FileOutputStream(file).use { out ->

                        if (imageName.endsWith(".png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                        }

                        out.flush()
                    }
                    // The absolute path goes to the callback, which hands it to saveImageToAlum.
                    val filename = file.absolutePath
                    Log.e("view", "save success!")
                    uiThread {
                        callBack(true, filename)
                    }
                } catch (e: Exception) {
                    Log.e("view", "save failed!")
                    uiThread {
                        callBack(false, "")
                    }
                } finally {
                    uiThread {
                        // 关闭 cache
                        view.isDrawingCacheEnabled = false
                    }
                }
            }
        }
    }

    private fun jumpToWeb(url: String) {
        // Every scanned web link opens with the same fixed title.
        activity.startActivity<WebActivity>(ArgumentKey.URL.value to url, ArgumentKey.TITLE.value to "高手")
    }

    private fun jumpToMine(userID: String) {
        // Used both for user_id query parameters from URLs and for IDs parsed from card payloads.
        activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to userID)
    }
}
