/*
 * Holds the recording screen's state for a RecordPresenter and reports changes back to it. The
 * observable properties call the presenter when set, to restart the camera preview, refresh the
 * UI, update progress or finish the video. maxRecordTime is worked out again on each read, from
 * the game mode, the configured game time and the music length. Story pages load one after
 * another, each appended to storyListEntity, with isStoryLoading blocking overlapping requests.
 */
package com.draralio.ace.buildVideo.record

import android.content.Context
import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.MagicInfo
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.utils.NetPath
import com.draralio.ace.utils.getLocalFirstVideo
import com.draralio.common.AppConfig
import com.draralio.net.entity.StoryListEntity
import com.draralio.net.rest.CommonNewRest
import kotlin.properties.Delegates
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RecordModel(private val presenter: RecordPresenter) : BaseModel(){

    companion object {
        var videoMaxTime = 30 * 1000
        var videoCanPushTime = 6 * 1000

    }

    var cameraCount = 0
    var videoFxIndex = 0
    var isStoryLoading = false
    var musicTime = 0
    var recordMusicInfo: MusicInfo? = null

    // 录制控制
    var maxRecordTime:Int = videoMaxTime
        get() {
            // Example: in mode 0 with maxGameTime 15, the limit is 15000 ms. With maxGameTime 8,
            // 8000 is not above 10000, so a 20000 ms song gives min(30000, 20000) = 20000. The
            // initial value is never read, because the getter ignores the backing field.
            return if (gameModelPosition == 0 || gameModelPosition == 1){
                if (AppConfig.initConfig.gameTime.maxGameTime * 1000 > 10000)
                    AppConfig.initConfig.gameTime.maxGameTime * 1000
                else if (musicTime != 0) Math.min(videoMaxTime, musicTime) else videoMaxTime
            }else{
                if (musicTime != 0) Math.min(videoMaxTime, musicTime) else videoMaxTime
            }
        }

    var videoFxs: MutableList<MagicInfo> = ArrayList()
    var fxIndex = -1
    var draftInfo = DraftInfo()

    /**
     * Only a real change saves the index to AppConfig and restarts the preview on the new camera.
     */
    var camera: Int by Delegates.observable(AppConfig.cameraIndex, { _, oldValue, newValue ->
        if (oldValue != newValue) {
            AppConfig.cameraIndex = newValue
            presenter.startCapturePreview(newValue)
        }
    })

    var flashState = 0

    var recordState: Int by Delegates.observable(0, { _, old, new ->
        if (old != new){
            presenter.updateUIVisitable(new)
        }
    })

    /**
     * Runs on every assignment, even an unchanged value, so each value at or above the limit calls
     * completeVideo again.
     */
    var videoTotalTime:Int by Delegates.observable(0, { _, _, new ->
        presenter.updateProgress(new)
        if (new >= maxRecordTime)
            presenter.completeVideo()

    })

    /**
     * Starting at -1 makes the first assignment of 0 count as a change.
     */
    var gameModelPosition:Int by Delegates.observable(-1, { _, old, new ->
        if (old != new)
            presenter.updateGameModel(new)
    })

    var storyPosition:Int by Delegates.observable(0, { _, _, _ ->

    })



    var nowSpeed = 1.0f


    var storyListEntity = StoryListEntity()

    fun getLocalVideoInfo(context: Context) {
        // The file lookup runs on a background thread, and the result goes to the presenter on the
        // UI thread.
        doAsync {
            val file = context.getLocalFirstVideo()
            uiThread {
                presenter.updateLocalImage(file)
            }
        }
    }

    fun getStoryList() {
        if (isStoryLoading) return
        isStoryLoading = true
        CommonNewRest.instance.getData<StoryListEntity>(NetPath.STORY_LIST.value, mutableMapOf("pg" to storyListEntity.pg.toString()), success = {
            it ->
            if (it.data != null && it.data!!.isNotEmpty()) {
                // Offset taken before the append, e.g. 20 stored plus 10 new gives notifyData(20,
                // 10). An empty page leaves pg unchanged, so the next call asks for the same page.
                val position = storyListEntity.data.size
                storyListEntity.data.addAll(it.data!!)
                presenter.notifyData(position, it.data!!.size)
                storyListEntity.pg++
            }
            isStoryLoading = false
        }, error = {
            presenter.showToast(it)
            isStoryLoading = false
        }, cacheAble = false)
    }

}
