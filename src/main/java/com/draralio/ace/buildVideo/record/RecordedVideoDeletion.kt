/*
 * Deletes the file behind a recorded clip only when its path contains videoRecordPath; other paths
 * and missing files are left alone.
 */
package com.draralio.ace.buildVideo.record

import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.common.utils.videoRecordPath
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal suspend fun CoroutineScope.deleteRecordedVideo(last: VideoInfo) {
    if (last.videoPath.contains(videoRecordPath)) {
        val file = File(last.videoPath)
        if (null != file && file.exists()) {
            file.delete()
        }
    }
}
