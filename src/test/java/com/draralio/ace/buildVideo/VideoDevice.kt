package com.draralio.ace.buildVideo

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.main.MainActivity
import com.draralio.ace.pass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The phone the video screens run on: two cameras, the shooting permissions granted, mounted storage with room,
 * the providers Android installs at start (okdownload's) and the media files a test puts on it.
 */
object VideoDevice {
    private val app get() = RuntimeEnvironment.getApplication()

    fun setUp(freeBytes: Long = 100L shl 20) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 1, (freeBytes / ShadowStatFs.BLOCK_SIZE).toInt())
        app.contentResolver.acquireContentProviderClient("${app.packageName}.com.liulishuo.okdownload")?.close()
    }

    /** A media file of that length (ms) with some bytes, known to the platform's metadata reader and player. */
    fun media(name: String, ms: Int): File = File(app.getExternalFilesDir(null), name).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(4096) { it.toByte() })
        known(path, ms)
    }

    fun known(path: String, ms: Int) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    /** The videos the media store lists (newest first). */
    fun gallery(vararg videos: Pair<File, Int>) = ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(columns).apply {
            videos.forEachIndexed { i, (file, ms) ->
                addRow(columns!!.map {
                    when (it) { MediaStore.Video.Media._ID -> i; MediaStore.Video.Media.DURATION -> ms; MediaStore.Video.Media.TITLE -> file.name; else -> file.path }
                })
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    })

    fun touch(view: View, vararg actions: Int) = actions.forEach {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, it, 1f, 1f, 0))
        pass(20)
    }
}

/** From the start: log in, open a challenge from a link, join it; the recording screen opens with the challenge. */
fun AppRule.recordScreen(): RecordActivity {
    consent()
    launch()
    login()
    open(Intent(app, MainActivity::class.java).setData(Uri.parse("ace://challenge/ch1")))
    val challenge = follow()
    pass(500)
    challenge.findViewById<View>(R.id.challenge_bubble_join)!!.performClick()
    pass(100)
    return (follow() as RecordActivity).also { pass(300) }
}

/** A draft as the editor hands it to publishing: a gallery clip, its cover and its GIF. */
fun editedDraft(name: String = "beach") = DraftInfo().apply {
    isLocal = 1
    videoInfoList = mutableListOf(VideoInfo(8000, VideoDevice.media("$name.mp4", 8000).path, isLocal = true))
    coverPath = VideoDevice.media("$name.jpeg", 0).path
    dynamicCover = VideoDevice.media("$name.gif", 0).path
}

/** The publish screen opened as the editor opens it. */
fun AppRule.releaseScreen(draft: DraftInfo = editedDraft()) = open(Intent(app, ReleaseVideoActivity::class.java)
        .putExtra(ArgumentKey.ACTIVITY_RELEASE_FROM.value, ArgumentValue.EDIT.name).putExtra(ArgumentKey.DRAFT.value, draft)).get() as ReleaseVideoActivity
