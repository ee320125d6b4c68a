package com.draralio.common.utils

import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * The app's folders on external storage, all under rootPath. Each read makes the folder if it is
 * missing, so callers can write into it at once.
 */
private fun dir(path: String): String {
    File(path).takeIf { !it.exists() }?.mkdirs()
    return path
}

val rootPath: String
    get() = dir(Environment.getExternalStorageDirectory().absolutePath + File.separator + "draralio" + File.separator + "ACE")

val userPath: String get() = dir(rootPath + File.separator + "USER")

val musicPath: String get() = dir(rootPath + File.separator + "MUSIC")

val gifPath: String get() = dir(rootPath + File.separator + "GIF")

val coverPath: String get() = dir(rootPath + File.separator + "COVER")

val audioRecordPath: String get() = dir(rootPath + File.separator + "AUDIO")

val videoResource: String get() = dir(rootPath + File.separator + "RESOURCE")

val draftVideo: String get() = dir(rootPath + File.separator + "DRAFT")

val videoRecordPath: String get() = dir(rootPath + File.separator + "RECORD")

val videoCompletePath: String get() = dir(rootPath + File.separator + "COMPLETE")

val downloadVideo: String get() = dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + File.separator + "ACE")

fun getLogPath(): String = dir(rootPath + File.separator + "LOG")

/**
 * Free bytes on external storage, 0 when it is not mounted.
 */
fun getSDAvailableSize(): Long {
    if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return 0L
    val stat = StatFs(Environment.getExternalStorageDirectory().path)
    return stat.availableBlocksLong * stat.blockSizeLong
}
