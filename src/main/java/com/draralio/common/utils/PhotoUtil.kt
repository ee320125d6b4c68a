package com.draralio.common.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File

/**
 * Request codes of the photo pickers; the result comes back to onActivityResult under them.
 */
enum class PhotoCode(val value: Int) {
    PHOTO_REQUEST_CAMERA(1001),
    PHOTO_REQUEST_ALBUM(1002),
    PHOTO_REQUEST_CUT(1003)
}

/**
 * From Android 7 a file is shared through the app's FileProvider ("<package>.fileprovider").
 */
private fun Context.shareUri(file: File): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        else Uri.fromFile(file)

/**
 * Picks an image from the gallery.
 */
fun openAlbum(activity: Activity) {
    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    intent.type = "image/*"
    activity.startActivityForResult(intent, PhotoCode.PHOTO_REQUEST_ALBUM.value)
}

/**
 * Takes a photo into file.
 */
fun openCamera(activity: Activity, file: File) {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.shareUri(file))
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivityForResult(intent, PhotoCode.PHOTO_REQUEST_CAMERA.value)
}

/**
 * Crops the image at uri to a square of width x height pixels, written into outFile.
 */
fun openCut(activity: Activity, uri: Uri, outFile: File, width: Int, height: Int) {
    val source = if (uri.scheme == "file") activity.shareUri(File(uri.path ?: "")) else uri
    val intent = Intent("com.android.camera.action.CROP")
    intent.setDataAndType(source, "image/*")
    intent.putExtra("crop", "true")
    intent.putExtra("aspectX", 1)
    intent.putExtra("aspectY", 1)
    intent.putExtra("outputX", width)
    intent.putExtra("outputY", height)
    intent.putExtra("scale", true)
    intent.putExtra("return-data", false)
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile))
    intent.putExtra("outputFormat", "JPEG")
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    activity.startActivityForResult(intent, PhotoCode.PHOTO_REQUEST_CUT.value)
}

/**
 * Copies the image at path into the gallery (Pictures).
 */
fun Context.saveImageToAlum(path: String) {
    val file = File(path)
    if (!file.exists()) return
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
    contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
}
