/*
 * Converts an in-memory draft into its stored entity form, and deletes the files that a stored
 * draft refers to. toDraftEntity copies each clip with its path moved into the draft folder, then
 * turns the clip list and the info objects into JSON strings for the entity. deleteDraftFile reads
 * those JSON strings back through the type tokens. It deletes clips under rootPath and the two
 * covers. It also deletes the files listed in the waveform map and in the story list, and then
 * those two list files.
 */
package com.draralio.ace.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.draralio.ace.buildVideo.AudioInfo
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.widget.AudioWaveView
import com.draralio.common.gsonInstance
import com.draralio.common.utils.draftVideo
import com.draralio.common.utils.rootPath
import com.draralio.common.utils.videoRecordPath
import com.draralio.dblib.entity.DraftEntity
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.util.LinkedList

//草稿视频赋值
fun DraftInfo.toDraftEntity(): DraftEntity {
    val gson = Gson()
    //视频list
    val videoList = this.videoInfoList.map {
        // The copy gets the rebased path, so the original item is not changed; for example,
        // videoRecordPath + "/a.mp4" becomes draftVideo + "/a.mp4".
        val draftVideoPath = it.videoPath.replace(videoRecordPath, draftVideo)
        val videoInfo = VideoInfo(
            it.videoTime, draftVideoPath, it.videoMagic,
            speed = it.speed, isLocal = it.isLocal
        )
        videoInfo.trimOut = it.trimOut
        videoInfo.trimIn = it.trimIn
        // A local import keeps only its file name, so it moves into draftVideo whatever folder it
        // came from, even though replace only acts on paths containing videoRecordPath.
        if (it.isLocal){
            videoInfo.videoPath = draftVideo + File.separator + it.videoPath.split("/").last()
        }
        return@map videoInfo
    }
    val videoListString = gson.toJson(videoList)
    val musicInfoString = gsonInstance.toJson(musicInfo)
    val audioInfoString = gsonInstance.toJson(audioInfo)
    val recordGson = gsonInstance.toJson(recordInfo)
    val challengeGson = gsonInstance.toJson(challengeInfo)
    val locationGson = gsonInstance.toJson(locationInfo)
    // The arguments are positional, so their order must match DraftEntity's constructor exactly.
    return DraftEntity(draftID, canChangeVolume, isLocal, videoListString, musicInfoString,
        recordGson, coverPath, dynamicCover, videoDesc, createTime, originalVolume, musicVolume,
        categoryID, tagIDs, locationGson,lat, lng, "", coverTime, audioInfoString, audioVolume,
        challengeGson)
}
//删除草稿文件
fun DraftEntity.deleteDraftFile() {
    // Only clips whose path contains rootPath are deleted; files outside it are kept.
    val videoInfoList = gsonInstance.fromJson<List<VideoInfo>>(videoInfoList, DeleteDraftFileVideoListType().type)
    videoInfoList?.takeIf {it.isNotEmpty()}?.forEach {
        if (it.videoPath.contains(rootPath)) {
            val file = File(it.videoPath)
            if (file.exists()) {
                file.delete()
            }
        }
    }
    if (videoInfoList.isNullOrEmpty()) {
    }
    //封面删除
    File(coverPath).takeIf { it.exists() }?.delete()
    File(dynamicCover).takeIf { it.exists() }?.delete()
    //音频删除
    val audioInfo = gsonInstance.fromJson(audioInfo, AudioInfo::class.java) ?: AudioInfo("")
    val lineDataPath = audioInfo.dataPath.trim()
    val lineDataMap: LinkedHashMap<String, MutableList<AudioWaveView.LineData>>? =
        File(lineDataPath).run {
            if (this.exists()) {
                FileInputStream(this)
                    .use {
                        try {
                            val bytes = ByteArray(2048)
                            val builder = ByteArrayOutputStream()
                            var len = it.read(bytes)
                            while (len != -1) {
                                builder.write(bytes, 0, len)
                                len = it.read(bytes)
                            }
                            val lineDataMapType = DeleteDraftFileLineDataMapType().type
                            gsonInstance.fromJson<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>(
                                builder.toString(), lineDataMapType
                            )

                        } catch (e: JsonParseException) {
                            null
                        } catch (e: EOFException) {
                            null
                        }
                    }
            } else {

                null
            }
        }
    // Each map key is treated as a file path and deleted.
    lineDataMap?.takeIf {it.isNotEmpty()}?.forEach {
        val file = File(it.key)
        if (file.exists()) {
            file.delete()
        }
    }
    // The index file is removed only when it parsed, so an unreadable index stays on disk.
    if (lineDataMap != null) {
        if (File(lineDataPath).exists()) {
            File(lineDataPath).delete()
        }
    }
    val storyListPath = audioInfo.storyPath
    val file = File(storyListPath)
    // Same chunked read as the waveform index, but decoded as UTF-8 into a list of story items.
    val storyChapterList = file.takeIf { it.exists() }?.run {
        FileInputStream(this).use {
            try {
                val bytes = ByteArray(2048)
                val builder = ByteArrayOutputStream()
                var len = it.read(bytes)
                while (len != -1) {
                    builder.write(bytes, 0, len)
                    len = it.read(bytes)
                }
                val storyChapterListType = DeleteDraftFileStoryListType().type
                gsonInstance.fromJson<LinkedList<StoryAudioItem>>(
                    builder.toString("UTF-8"), storyChapterListType
                )
            } catch (e: JsonParseException) {
                null
            } catch (e: EOFException) {
                null
            }
        }
    }
    // Each story item's audio file is deleted first, and the list file that named it after.
    storyChapterList?.takeIf {it.isNotEmpty()}?.forEach {
        val file = File(it.filePath)
        if (file.exists()) {
            file.delete()
        }
    }
    // As with the waveform index, a story list that could not be parsed is left in place.
    if (storyChapterList != null) {
        if (File(storyListPath).exists()) {
            File(storyListPath).delete()
        }
    }

}
