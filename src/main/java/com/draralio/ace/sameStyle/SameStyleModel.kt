/*
 * Keeps the audio being shown and a growing list of videos made with it, fetches both over REST,
 * and passes results back through the presenter. requestAudioInfo must succeed first, because it
 * stores audio and then starts requestSameStyle, which does nothing while audio is null. Each
 * later requestSameStyle call appends the next page, and isLoading makes sure only one request is
 * in flight at a time. collectMusic changes the collect flag on the stored audio and broadcasts
 * that audio over EventBus so other screens can update.
 */
package com.draralio.ace.sameStyle

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.AudioEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.MusicRest
import com.draralio.net.rest.UserRest
import com.draralio.net.rest.VideoRest
import org.greenrobot.eventbus.EventBus

class SameStyleModel(private val presenter: SameStylePresenter) : BaseModel(){
    var isLoading = false
    var isPlaying = false
    var videoListEntity = VideoListEntity()
    var audio : AudioEntity ?= null

    val musicInfo = MusicInfo()

    /**
     * 请求音乐同款列表
     */
    fun requestSameStyle(){
        // A lastPage of 1 counts as no more pages, so calls after the final page stop here.
        if(isLoading || videoListEntity.data.lastPage == 1 || audio == null) return
        isLoading = true

        val items = videoListEntity.data.items
        // Paging uses the last loaded videoID as a cursor; an empty or null list sends "0" to ask
        // for the first page.
        val lastVideoID = if(items != null && items.isNotEmpty()) {
                items.last().videoID
            } else "0"

        VideoRest.instance.getSameList(mutableMapOf(
                "last_video_id" to lastVideoID,
                "audio_id" to audio!!.audioID
        ),{
            isLoading = false
            val list = it.data.items
            if(list != null && list.isNotEmpty()){
                // The old size is read before addAll so the presenter gets the inserted range,
                // e.g. 10 loaded plus 5 new gives updateList(10, 5).
                val start = videoListEntity.data.items.size
                videoListEntity.data.items.addAll(list)
                videoListEntity.data.lastPage = it.data.lastPage
                presenter.updateList(start,list.size)
            }
        },{
            isLoading = false
            presenter.showToast(it)
        })
    }

    /**
     * 音乐收藏
     */
    fun collectMusic(type: Int){
        audio?.apply {
            UserRest.instance.collectMusic(mutableMapOf(
                    "object_id" to audioID,
                    "type" to type.toString()
            ),{
                // A type of 1 means collect and any other value means uncollect; the flag is
                // changed only after the server accepts it.
                if(type == 1){
                    presenter.showToast("收藏成功")
                    isCollect = 1
                }else{
                    isCollect = 0
                    presenter.showToast("取消收藏")
                }
                // Inside apply, this is the audio entity itself, so listeners receive the updated
                // object.
                EventBus.getDefault().post(EventMessage(EventType.UPDATE_COLLECT,this))
            },{
                presenter.showToast(it)
            })
        }
    }

    fun requestAudioInfo(audioID: String){
        MusicRest.instance.getAudioInfo(mutableMapOf(
                "audio_id" to audioID
        ),{
            // The audio is stored before setAudio and requestSameStyle run, because both read it.
            audio = it.data
            presenter.setAudio()
            requestSameStyle()
        },{
            presenter.showToast(it)
        })
    }
}
