/*
 * Runs the draft box screen: initData fills draftModel.draft from the launching intent, and the
 * adapter shows that list. clickItem turns a tap on a row into one of three actions: a new
 * recording with the same music, a confirmed deletion, or reopening the draft in
 * ReleaseVideoActivity. deleteVideo and the clear action in clickTitle delete database rows on a
 * background thread, then remove the video, cover, audio-wave and story files each draft points
 * to. message keeps the list in step when a deletion is reported over EventBus by a sender with a
 * different TAG. Positions passed to clickItem and deleteVideo are indices into draftModel.draft,
 * so that list and the adapter must stay aligned.
 */
package com.draralio.ace.draft

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.AudioInfo
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.buildVideo.RecordInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.AudioWaveView
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.rootPath
import com.draralio.dblib.dao.deleteAll
import com.draralio.dblib.dao.deleteDraftByID
import com.draralio.dblib.entity.DraftEntity
import com.draralio.locationlib.bean.LocationInfo
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.appcompat
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import java.io.EOFException
import java.io.File
import java.util.LinkedList

/**
 * Presenter for DraftActivity; it reads the activity's intent and recycleView and calls its
 * dialog, permission and navigation helpers.
 */
class DraftPresenter(val activity: DraftActivity) : BasePresenter(activity) {
    /**
     * Built on first access; its draft list is the list every method here indexes, mutates and
     * shows through the adapter.
     */
    internal val draftModel by lazy { DraftModel(this) }

    /**
     * Returns with an empty list when the DRAFTS extra is missing or not a List. Drafts are sorted
     * newest first and then grouped by musicID. groupBy keeps groups in order of first appearance
     * and keeps order inside each group, so drafts with the same music sit together at the place
     * of the newest one. Example: A(time 3, m1), B(time 2, m2), C(time 1, m1) gives A, C, B.
     */
    fun initData() {
        val draftList = activity.intent.getSerializableExtra(ArgumentKey.DRAFTS.value) as? List<DraftEntity> ?: return
        draftList.sortedByDescending { it.createTime }.asSequence().groupBy {
            Gson().fromJson(it.musicInfo, MusicInfo::class.java).musicID
        }.forEach { draftModel.draft.addAll(it.value) }
        (activity.recycleView.adapter as? HeadFootRecycleAdapter)?.setNewData(draftModel.draft)
    }

    /**
     * position indexes draftModel.draft; the size guard makes taps do nothing once the list is
     * empty.
     */
    fun clickItem(v: View, position: Int) {
        if (draftModel.draft.size < 1) return
        when (v.id) {
            // Starts a fresh recording that reuses only this draft's music and audio info, not its
            // videos. Recording is refused while any upload runs, and a logged-out user is sent to
            // login through a JUMP_LOGIN event.
            R.id.draft_item_anotherIcon, R.id.draft_item_anotherText -> {
                if (UploadService.isUploading) {
                    showToast("有视频正在上传，无法拍摄")
                    return
                }
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                    return
                }
                val draft = DraftInfo()
                draft.musicInfo = gsonInstance.fromJson(draftModel.draft[position].musicInfo, MusicInfo::class.java)
                draft.audioInfo = gsonInstance.fromJson(draftModel.draft[position].audioInfo, AudioInfo::class.java)
                // The music window is reset to the whole track, from 0 to musicDuration. Volume
                // changes are turned off and the original sound is muted for the new recording.
                draft.musicInfo.end = draft.musicInfo.musicDuration.toLong()
                draft.musicInfo.start = 0L
                draft.canChangeVolume = 0
                draft.originalVolume = 0f
                // RecordActivity opens only if camera, storage and audio permissions are all
                // granted and maxRecordSec is not negative; a negative value shows a toast
                // instead. The spread passes the array as the vararg.
                activity.checkPermissionWithAlert("主人您没有开启权限，无法使用拍摄功能\uD83D\uDE22", success = {
                    if (AppConfig.initConfig.maxRecordSec >= 0) {
                        activity.startActivity<RecordActivity>(Pair(ArgumentKey.DRAFT.value, draft))
                    } else {
                        showToast("暂不支持拍摄")
                    }
                }, permissions = *arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO))
            }
            // Deletion is blocked only when the upload in progress is this same draft; other
            // drafts can still be deleted during an upload. After confirmation, deleteVideo gets
            // the same position.
            R.id.draft_item_delete -> {
                if (UploadService.isUploading && draftModel.draft[position].draftID == UploadService.uploadDraftID) {
                    showToast("正在上传中，无法删除")
                    return
                }
                activity.alert(appcompat) {
                    setTitleResource(R.string.reminder)
                    setMessageResource(R.string.confirm_delete_draft)
                    positiveButton(android.R.string.ok) { deleteVideo(position) }
                    negativeButton(android.R.string.cancel) {}
                }.show()
            }
            else -> {
                // Any other view in the row reopens the draft for publishing, which is refused
                // while any upload is running.
                if (UploadService.isUploading) {
                    showToast("有视频正在上传，无法继续编辑")
                    return
                }
                val intent = Intent(activity, ReleaseVideoActivity::class.java)
                intent.putExtra(ArgumentKey.ACTIVITY_RELEASE_FROM.value, ArgumentValue.DRAFT.name)
                val musicInfo = gsonInstance.fromJson(draftModel.draft[position].musicInfo, MusicInfo::class.java)
                // audioInfo, recordInfo and challengeInfo fall back to default objects when Gson
                // returns null for their stored JSON.
                val audioInfo = gsonInstance.fromJson(draftModel.draft[position].audioInfo, AudioInfo::class.java) ?: AudioInfo("")
                val list = gsonInstance.fromJson<List<VideoInfo>>(draftModel.draft[position].videoInfoList, object:TypeToken<List<VideoInfo>>(){}.type)
                val recordInfo = gsonInstance.fromJson(draftModel.draft[position].magicTime, RecordInfo::class.java) ?: RecordInfo()
                val challengeInfo = gsonInstance.fromJson(draftModel.draft[position].challengeInfo, ChallengeInfoEntity::class.java) ?: ChallengeInfoEntity()
                // region is parsed only when it starts with "{", meaning it looks like a JSON
                // object; any other stored text gives a default LocationInfo.
                val locationInfo = if (draftModel.draft[position].region.startsWith("{")) {
                    gsonInstance.fromJson(draftModel.draft[position].region, LocationInfo::class.java)
                } else {
                    LocationInfo()
                }
                // Copies the entity's stored fields into the DraftInfo passed as the DRAFT extra,
                // so ReleaseVideoActivity resumes with the saved segments, cover, volumes, tags,
                // location and challenge.
                val draft = DraftInfo()
                val draftEntity = draftModel.draft[position]
                draft.apply {
                    videoInfoList.addAll(list)
                    this.musicInfo = musicInfo
                    this.audioInfo = audioInfo
                    coverPath = draftEntity.coverPath
                    createTime = draftEntity.createTime
                    draftID = draftEntity.draftID
                    dynamicCover = draftEntity.dynamicCover
                    this.recordInfo = recordInfo
                    videoDesc = draftEntity.videoDesc
                    originalVolume = draftEntity.originalVolume
                    musicVolume = draftEntity.musicVolume
                    audioVolume = draftEntity.audioVolume
                    canChangeVolume = draftEntity.canChangeVolume
                    isLocal = draftEntity.isLocal
                    categoryID = draftEntity.categoryID
                    tagIDs = draftEntity.tagIDs
                    this.locationInfo = locationInfo
                    lng = draftEntity.lng
                    lat = draftEntity.lat
                    coverTime = draftEntity.coverTime
                    this.challengeInfo = challengeInfo
                }
                // Marks the object as reopened from the draft box; the same value is sent as the
                // "draft" field of the report below.
                draft.isDraft = "1"
                intent.putExtra(ArgumentKey.DRAFT.value, draft)
                // The extra is already set, but the intent is never started when a segment file is
                // missing, so a broken draft only shows a toast.
                if (!checkDraft(draft)) {
                    showToast("草稿已损坏")
                    return
                }
                // The report is sent only for drafts that passed checkDraft, just before the
                // release screen opens.
                ReportRest.instance.report(EventURL.UGC_PATH, "action" to "inpublish", "referpage" to EventPage.DRAFT_VIDEO_PAGE.value, "draft" to draft.isDraft, "taskid" to draft.draftID, "audioid" to draft.musicInfo.musicID)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Returns false at the first segment whose videoPath has no file on disk; an empty segment
     * list passes.
     */
    private fun checkDraft(draft: DraftInfo): Boolean {
        draft.videoInfoList.forEach {
            if (!File(it.videoPath).exists()) {
                return false
            }
        }
        return true
    }

    /**
     * The entity is read on the calling thread before doAsync, so the work targets this draft even
     * if the list shifts meanwhile. deleteDraftByID returns a count, and files are removed only
     * when it is not 0.
     */
    fun deleteVideo(position: Int) {
        val draftEntity = draftModel.draft[position]
        doAsync {
            val delResult = activity.deleteDraftByID(draftEntity.draftID)
            if (delResult != 0) {
                //删除草稿中的视频
                val item = draftEntity
                val videoList = gsonInstance.fromJson<List<VideoInfo>>(item.videoInfoList, object : TypeToken<List<VideoInfo>>() {}.type)
                videoList?.let {
                    if (it.isNotEmpty()) {
                        videoList.forEach {
                            // Only segment files whose path contains rootPath are deleted; segment
                            // paths outside it are left on disk.
                            if (it.videoPath.contains(rootPath)){
                                val file = File(it.videoPath)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                        }
                    }
                }
                //删除草稿中的封面
                val coverFile = File(item.coverPath)
                // Cover and dynamic cover files are deleted whatever their location.
                if (coverFile.exists()){
                    coverFile.delete()
                }
                val dynamicCoverFile = File(item.dynamicCover)
                if (dynamicCoverFile.exists()) {
                    dynamicCoverFile.delete()
                }
                //删除草稿中的语音数据和语音文件
                val audioInfo = gsonInstance.fromJson(item.audioInfo, AudioInfo::class.java) ?: AudioInfo("")
                // The path is trimmed both for the existence check and when the data file itself
                // is deleted.
                val audioDataFile = File(audioInfo.dataPath.trim())
                // The data file holds a JSON map whose keys are audio file paths. Each key's file
                // is deleted, then the data file itself, but only when the map parses to non-null.
                // An EOFException while reading or parsing stops this step quietly and the cleanup
                // goes on.
                if (audioDataFile.exists()){
                    try {
                        val data = audioDataFile.readText()
                        val lineMap = gsonInstance.fromJson<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>(data, object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}.type)
                        if (lineMap != null){
                            lineMap.forEach {
                                val file = File(it.key)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                            val dataFile = File(audioInfo.dataPath.trim())
                            if (dataFile.exists()) {
                                dataFile.delete()
                            }
                        }
                    } catch (e: EOFException){

                    }
                }
                //删除剧本数据和配音文件
                val storyDataFile = File(audioInfo.storyPath)
                // The story file holds a JSON list of StoryAudioItem. Each item's filePath is
                // deleted, then the story file, when the list parses. Unlike dataPath, storyPath
                // is used without trimming.
                if (storyDataFile.exists()){
                    try {
                        val data = storyDataFile.readText()
                        val storyLine = gsonInstance.fromJson<LinkedList<StoryAudioItem>>(data, object : TypeToken<LinkedList<StoryAudioItem>>() {}.type)
                        if (storyLine != null){
                            storyLine.forEach {
                                val storyAudio = File(it.filePath)
                                if (storyAudio.exists()) {
                                    storyAudio.delete()
                                }
                            }
                            val storyFile = File(audioInfo.storyPath)
                            if (storyFile.exists()) {
                                storyFile.delete()
                            }
                        }
                    } catch (e: EOFException){

                    }
                }
            }
            // Runs on the main thread. On a failed database delete it only shows a toast, and the
            // list and adapter stay as they were.
            uiThread {
                if (delResult == 0) {
                    showToast("删除失败！")
                    return@uiThread
                }
                // The draft is found again by identity, because other deletions may have moved
                // its position since this one started.
                val tempDraftID = draftEntity.draftID
                val index = draftModel.draft.indexOfFirst { it === draftEntity }
                if (index < 0) return@uiThread
                draftModel.draft.removeAt(index)
                // The event carries the draftID and this TAG, so other screens drop the draft
                // while message here skips it because messageFrom matches.
                EventBus.getDefault().post(EventMessage(EventType.UPDATE_DELETE_DRAFT, tempDraftID, TAG))
                (activity.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyItemRemoved(index)
                // An empty draft box closes the screen.
                if (draftModel.draft.isEmpty()) activity.finish()
            }
        }
    }

    /**
     * The left image goes back; the right text or image clears the whole draft box after
     * confirmation, which is refused while any upload runs.
     */
    fun clickTitle(view: View) {
        when (view.id) {
            R.id.title_view_leftImage -> activity.onBackPressed()
            R.id.title_view_rightText, R.id.title_view_rightImage -> {
                if (UploadService.isUploading) {
                    showToast("正在上传，无法清空草稿箱")
                    return
                }
                activity.alert(appcompat) {
                    setTitleResource(R.string.reminder)
                    setMessageResource(R.string.confirm_delete_draftlist)
                    positiveButton(android.R.string.ok) {
                        doAsync {
                            // Every draft row is removed from the database first, whatever the
                            // result. File cleanup then walks only the drafts held in
                            // draftModel.draft, following the same steps as deleteVideo.
                            activity.deleteAll()
                            draftModel.draft.forEach { item ->
                                //删除草稿中的视频
                                val videoList = gsonInstance.fromJson<List<VideoInfo>>(item.videoInfoList, object : TypeToken<List<VideoInfo>>() {}.type)
                                videoList?.let {
                                    if (it.isNotEmpty()) {
                                        videoList.forEach {
                                            // As in deleteVideo, only segment files under rootPath
                                            // are removed.
                                            if (it.videoPath.contains(rootPath)){
                                                val file = File(it.videoPath)
                                                if (file.exists()) {
                                                    file.delete()
                                                }
                                            }
                                        }
                                    }
                                }
                                //删除草稿中的封面
                                val coverFile = File(item.coverPath)
                                if (coverFile.exists()){
                                    coverFile.delete()
                                }
                                val dynamicCoverFile = File(item.dynamicCover)
                                if (dynamicCoverFile.exists()) {
                                    dynamicCoverFile.delete()
                                }
                                //删除草稿中的语音数据和语音文件
                                val audioInfo = gsonInstance.fromJson(item.audioInfo, AudioInfo::class.java) ?: AudioInfo("")
                                // The trimmed dataPath is used for both the check and the
                                // deletion; an EOFException skips this draft's audio files.
                                val audioDataFile = File(audioInfo.dataPath.trim())
                                if (audioDataFile.exists()){
                                    try {
                                        val data = audioDataFile.readText()
                                        val lineMap = gsonInstance.fromJson<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>(data, object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}.type)
                                        if (lineMap != null){
                                            lineMap.forEach {
                                                val file = File(it.key)
                                                if (file.exists()) {
                                                    file.delete()
                                                }
                                            }
                                            val dataFile = File(audioInfo.dataPath.trim())
                                            if (dataFile.exists()) {
                                                dataFile.delete()
                                            }
                                        }
                                    } catch (e: EOFException){

                                    }
                                }
                                //删除剧本数据和配音文件
                                val storyDataFile = File(audioInfo.storyPath)
                                // storyPath is used untrimmed, as in deleteVideo.
                                if (storyDataFile.exists()){
                                    try {
                                        val data = storyDataFile.readText()
                                        val storyLine = gsonInstance.fromJson<LinkedList<StoryAudioItem>>(data, object : TypeToken<LinkedList<StoryAudioItem>>() {}.type)
                                        if (storyLine != null){
                                            storyLine.forEach {
                                                val storyAudio = File(it.filePath)
                                                if (storyAudio.exists()) {
                                                    storyAudio.delete()
                                                }
                                            }
                                            val storyFile = File(audioInfo.storyPath)
                                            if (storyFile.exists()) {
                                                storyFile.delete()
                                            }
                                        }
                                    } catch (e: EOFException){

                                    }
                                }
                            }
                            // Posted after every draft's files have been handled. The list and
                            // adapter are not updated, because the screen then finishes.
                            EventBus.getDefault().post(EventMessage(EventType.CLEAR_DRAFT))
                            activity.finish()
                        }
                    }
                    negativeButton(android.R.string.cancel) {}
                }.show()
            }
        }
    }

    /**
     * Handles only UPDATE_DELETE_DRAFT from a different TAG, so this presenter's own deletions,
     * already applied in deleteVideo, are not removed twice. Every entry with the posted draftID
     * is removed. The screen closes when none remain; otherwise the whole adapter is refreshed,
     * since the removed positions are not tracked.
     */
    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.UPDATE_DELETE_DRAFT -> {
                if (eventMessage.messageFrom != TAG) {
                    val draftID = eventMessage.message as? String ?: return
                    draftModel.draft.removeAll { it.draftID == draftID }
                    if (draftModel.draft.isEmpty()) {
                        activity.finish()
                        return
                    }
                    (activity.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyDataSetChanged()
                }
            }
            else -> {}
        }
    }

}
