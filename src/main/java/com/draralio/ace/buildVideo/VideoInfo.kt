package com.draralio.ace.buildVideo

import com.draralio.ace.buildVideo.record.RecordModel
import java.io.Serializable

data class VideoInfo(var videoTime: Long, var videoPath: String,
                     val videoMagic: Int = 0, val videoCover: String = "", val videoName: String = "",
                     val videoID: String = "0", var speed: Float = 1F, val isLocal: Boolean = false) : Serializable {

    /**
     * Declared in the body, so equals and copy ignore both trim fields.
     */
    var trimIn: Long = 0L
    // Unset trim end falls back to the video length, capped at the maximum video time
    var trimOut: Long = 0L
        get() {
            // Stores the fallback, so later videoTime changes no longer move it.
            if (field == 0L) field = if (videoTime > RecordModel.videoMaxTime) RecordModel.videoMaxTime.toLong() else videoTime
            return field
        }
}
