/*
 * Serializable record of one draft: a random UUID id created per instance, the clip list, music,
 * audio, recording and cover data, three volume levels and publishing metadata.
 */
package com.draralio.ace.buildVideo

import com.draralio.locationlib.bean.LocationInfo
import com.draralio.net.entity.ChallengeInfoEntity
import java.io.Serializable
import java.util.UUID

class DraftInfo: Serializable {
    // 草稿 ID
    var draftID = UUID.randomUUID().toString()
    // 视频片段信息列表
    var videoInfoList: MutableList<VideoInfo> = arrayListOf()
    // 是否可以调整音量，默认可以
    var canChangeVolume = 1
    var musicInfo = MusicInfo()
    var audioInfo = AudioInfo()
    // 拍摄信息
    var recordInfo =  RecordInfo()
    // 封面图片路径
    var coverPath = ""
    var dynamicCover = ""
    var coverTime = 0L
    var videoDesc = ""
    var originalVolume = 2.0f   // 原声音量
    var musicVolume = 2.0f      // 背景音量
    var audioVolume = 2.0f      // 配音音量
    /**
     * The category, tag and draft flags are kept as strings, each defaulting to "0".
     */
    var categoryID = "0"
    var challengeInfo = ChallengeInfoEntity()
    var tagIDs = "0"
    var isDraft = "0"
    var locationInfo = LocationInfo()
    var createTime = 0L
    // 是否本地发布
    var isLocal = 0
    /**
     * The coordinates stay at 0.0 until they are assigned.
     */
    var lng = 0.0
    var lat = 0.0
}
