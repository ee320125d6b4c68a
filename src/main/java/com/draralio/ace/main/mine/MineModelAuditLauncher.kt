/*
 * Reconciles locally saved drafts of videos sent for review against the server's list of file IDs
 * still in review, working on a background coroutine. invoke loads the audit drafts from the
 * database and keys each one by the fileID parsed from its magicTime JSON. Drafts absent from the
 * server list lose their database row and every local file they reference. The rest, plus
 * placeholders for server IDs with no draft, become audit items that replace the model's previous
 * audit items on the main thread before the presenter redraws drafts. readJsonFile loads the side
 * JSON files that name the audio files to delete.
 */
package com.draralio.ace.main.mine

import android.content.Context
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.draralio.ace.buildVideo.AudioInfo
import com.draralio.ace.buildVideo.RecordInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.widget.AudioWaveView
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.utils.e
import com.draralio.common.utils.rootPath
import com.draralio.dblib.dao.deleteDraftByID
import com.draralio.dblib.dao.selectAuditVideo
import com.draralio.locationlib.bean.LocationInfo
import com.draralio.net.entity.AuditVideoEntity
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.GameInfoEntity
import com.draralio.net.entity.VideoListEntity
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Type
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the function type (AuditVideoEntity) -> Unit, so an instance can be handed over
 * directly as a result callback; context serves the database and file calls, model receives the
 * rebuilt list.
 */
class MineModelAuditLauncher(private val context: Context, private val model: MineModel) : (AuditVideoEntity) -> Unit {
    override fun invoke(entity: AuditVideoEntity) {
        // GlobalScope is not bound to any lifecycle, so the work finishes even if the screen goes
        // away; database reads and file deletes stay off the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            val selectAuditVideo = context.selectAuditVideo()

            // An empty server list means nothing is in review any more, so the else branch
            // discards every audit draft.
            if (entity.data.items.isNotEmpty()) {
                // true: the draft's video is still under review; false: the review is over
                val map = selectAuditVideo.groupBy { entity.data.items.contains(gsonInstance.fromJson(it.magicTime, RecordInfo::class.java).fileID) }
                // map[false] is null when no draft has finished review, and the safe call then
                // skips cleanup.
                map[false]?.forEach {
                    e("AuditVideo 删除已经过审核的", it.videoDesc)
                    // The row is removed before its files; file cleanup below still runs for that
                    // draft.
                    context.deleteDraftByID(it.draftID)
                    val videoInfoList = gsonInstance.fromJson<MutableList<VideoInfo>>(it.videoInfoList, object : TypeToken<MutableList<VideoInfo>>() {}.type)
                    if (videoInfoList?.isNotEmpty() == true) {
                        videoInfoList.forEach { info ->
                            if (info.videoPath.contains(rootPath)) {
                                val file = File(info.videoPath)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                        }
                    }

                    val cover = File(it.coverPath)
                    if (cover.exists()) {
                        cover.delete()
                    }
                    val dynamicCover = File(it.dynamicCover)
                    if (dynamicCover.exists()) {
                        dynamicCover.delete()
                    }


                    // audioInfo supplies dataPath and storyPath, two JSON files listing further
                    // audio files that belong to the draft.
                    val audioInfo = gsonInstance.fromJson(it.audioInfo, AudioInfo::class.java)

                    // The waveform map's keys are file paths: each key's file is deleted, then the
                    // map file itself. typeName is used only in readJsonFile's exception message.
                    val lineData = readJsonFile<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>(audioInfo.dataPath.trim(),
                            object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}.type,
                            "java.util.LinkedHashMap<kotlin.String, kotlin.collections.MutableList<com.draralio.ace.widget.AudioWaveView.LineData>>")
                    if (lineData != null) {
                        lineData.keys.forEach {
                            val file = File(it)
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                        val dataFile = File(audioInfo.dataPath.trim())
                        if (dataFile.exists()) {
                            dataFile.delete()
                        }
                    }


                    // Unlike dataPath, storyPath is used untrimmed here and when its own file is
                    // deleted below.
                    val storyItems = readJsonFile<LinkedList<StoryAudioItem>>(audioInfo.storyPath,
                            object : TypeToken<LinkedList<StoryAudioItem>>() {}.type,
                            "java.util.LinkedList<com.draralio.ace.buildVideo.StoryAudioItem>")
                    if (storyItems != null) {
                        storyItems.forEach {
                            val storyFile = File(it.filePath)
                            if (storyFile.exists()) {
                                storyFile.delete()
                            }
                        }
                        val storyDataFile = File(audioInfo.storyPath)
                        if (storyDataFile.exists()) {
                            storyDataFile.delete()
                        }
                    }
                }

                // Collects one item per draft still in review, then placeholders for server IDs
                // lacking a draft.
                val list = mutableListOf<VideoListEntity.Item>()

                map[true]?.forEach {
                    val item = VideoListEntity.Item()
                    item.isAudit = true
                    item.videoName = it.videoDesc
                    item.cover = it.coverPath
                    val videoInfoList = gsonInstance.fromJson<MutableList<VideoInfo>>(it.videoInfoList, object : TypeToken<MutableList<VideoInfo>>() {}.type)
                    // playUrl is the first VideoInfo's local path; with an empty list it keeps the
                    // Item default.
                    if (videoInfoList.isNotEmpty()) {
                        item.playUrl = videoInfoList.first().videoPath
                    }

                    // Audit items always carry the currently signed-in user from AppConfig.
                    item.userID = AppConfig.userEntity.userID
                    item.user = AppConfig.userEntity

                    // region may hold plain text; only a value starting with "{" is parsed,
                    // anything else (for example an empty string) yields a default LocationInfo.
                    val locatoinInfo = if (it.region.startsWith("{")) gsonInstance.fromJson(it.region, LocationInfo::class.java) else LocationInfo()
                    item.regionID = locatoinInfo.regionID
                    item.regionCategoryID = locatoinInfo.regionCategoryID
                    item.lng = locatoinInfo.longitude.toString()
                    item.lat = locatoinInfo.latitude.toString()
                    item.regionTitle = locatoinInfo.title

                    // challengeID and goods info are both read out of the parsed challenge JSON.
                    item.challengeInfo = gsonInstance.fromJson(it.challengeInfo, ChallengeInfoEntity::class.java)
                    item.challengeID = item.challengeInfo.data.challengeID
                    item.goodInfoEntity = item.challengeInfo.goodInfoEntity

                    val record = gsonInstance.fromJson(it.magicTime, RecordInfo::class.java)

                    // The safe calls set action and params only if the new GameInfoEntity has
                    // non-null data; params are serialized back to a JSON string.
                    item.gameInfoEntity = GameInfoEntity()
                    item.gameInfoEntity?.data?.action = record.timeGameInfo.action
                    item.gameInfoEntity?.data?.params = gsonInstance.toJson(record.timeGameInfo.params)

                    list.add(item)
                }

                // Includes the fileIDs of drafts removed above, but those are not in the server
                // list, so they never suppress a placeholder. Example: server [A, B], drafts A and
                // C give fileIDs [A, C], so B gets a placeholder.
                val fileIDs = selectAuditVideo.map { gsonInstance.fromJson(it.magicTime, RecordInfo::class.java).fileID }

                // videos under review that have no local draft get a placeholder item
                entity.data.items.forEach {
                    // A placeholder has an empty cover and no name or playUrl.
                    if (!fileIDs.contains(it)) {
                        val item = VideoListEntity.Item()
                        item.isAudit = true
                        item.cover = ""
                        item.userID = AppConfig.userEntity.userID
                        item.user = AppConfig.userEntity
                        list.add(item)
                    }
                }

                // The model list and presenter are touched only on the main dispatcher.
                withContext(Dispatchers.Main) {
                    val items = model.videoList.data.items
                    // Removing all previous audit items first keeps repeated callbacks from
                    // stacking duplicates; non-audit items keep their order and the new audit
                    // items go to the end.
                    items.removeAll { it.isAudit }
                    items.addAll(list)
                    model.presenter.showDraft()
                }
            } else {
                // Same per-draft cleanup as the finished-review branch, applied to every audit
                // draft.
                e("AuditVideo ", "删除所有")
                selectAuditVideo.forEach {
                    context.deleteDraftByID(it.draftID)
                    val videoInfoList = gsonInstance.fromJson<MutableList<VideoInfo>>(it.videoInfoList, object : TypeToken<MutableList<VideoInfo>>() {}.type)
                    if (videoInfoList?.isNotEmpty() == true) {
                        videoInfoList.forEach { info ->
                            if (info.videoPath.contains(rootPath)) {
                                val file = File(info.videoPath)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                        }
                    }

                    val cover = File(it.coverPath)
                    if (cover.exists()) {
                        cover.delete()
                    }
                    val dynamicCover = File(it.dynamicCover)
                    if (dynamicCover.exists()) {
                        dynamicCover.delete()
                    }
                    val audioInfo = gsonInstance.fromJson(it.audioInfo, AudioInfo::class.java)

                    val lineData = readJsonFile<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>(audioInfo.dataPath.trim(),
                            object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}.type,
                            "java.util.LinkedHashMap<kotlin.String, kotlin.collections.MutableList<com.draralio.ace.widget.AudioWaveView.LineData>>")
                    if (lineData != null) {
                        lineData.keys.forEach {
                            val file = File(it)
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                        val dataFile = File(audioInfo.dataPath.trim())
                        if (dataFile.exists()) {
                            dataFile.delete()
                        }
                    }

                    val storyItems = readJsonFile<LinkedList<StoryAudioItem>>(audioInfo.storyPath,
                            object : TypeToken<LinkedList<StoryAudioItem>>() {}.type,
                            "java.util.LinkedList<com.draralio.ace.buildVideo.StoryAudioItem>")
                    if (storyItems != null) {
                        storyItems.forEach {
                            val storyFile = File(it.filePath)
                            if (storyFile.exists()) {
                                storyFile.delete()
                            }
                        }
                        val storyDataFile = File(audioInfo.storyPath)
                        if (storyDataFile.exists()) {
                            storyDataFile.delete()
                        }
                    }
                }

                // Nothing is added back, so the model ends up with no audit items at all.
                withContext(Dispatchers.Main) {
                    val items = model.videoList.data.items
                    items.removeAll { it.isAudit }
                    model.presenter.showDraft()
                }

            }
        }

    }

    // Reads and parses a JSON file; null when the file is missing or ends early
    private fun <T> readJsonFile(path: String, type: Type, typeName: String): T? {
        // A missing file yields null, so callers skip both its listed files and the file itself.
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        // The whole file is buffered in 2048-byte chunks until read returns -1.
        val sb = ByteArrayOutputStream()
        FileInputStream(path).use {
            val byteArray = ByteArray(2048) { 0x00 }
            try {
                while (true) {
                    val length = it.read(byteArray)
                    if (length != -1) {
                        sb.write(byteArray, 0, length)
                    } else {
                        break
                    }
                }

            } catch (e: EOFException) {
                // Returning from inside use still closes the stream.
                return null
            }
        }

        // An empty file yields null rather than being handed to Gson.
        if (sb.size() == 0) {
            return null
        }
        return try {
            // A file whose JSON is the literal null makes Gson return null, which is turned into a
            // NullPointerException naming typeName; only JsonParseException is caught and mapped
            // to null.
            gsonInstance.fromJson<T>(sb.toString(), type) ?: throw NullPointerException("null cannot be cast to non-null type $typeName")
        } catch (e: JsonParseException) {
            null
        }
    }
}
