/*
 * Drives the 音乐同款 screen. initData either shows a passed AudioEntity and asks the model for its
 * videos, or asks the model for the audio by id. The model is given this presenter; updateList
 * announces appended videos to the adapter, and setAudio refreshes the head, the title and the
 * star. MusicPlayer's callback keeps model.isPlaying and the play icon in step. downLoadMusic
 * checks permissions, downloads the track into musicPath, then jumpToRecord opens RecordActivity.
 * The hosting activity has to forward onPause, onResume, onDestroy, message and onScrolled.
 */
package com.draralio.ace.sameStyle

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.net.entity.AudioEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.filedownload.DownListener
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.PlayerState
import com.draralio.player.music.MusicPlayer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

/**
 * 音乐同款页：头部试听和收藏音乐，网格里是用这首音乐的视频，底部气泡下载音乐后去拍同款。
 * The music comes in as AUDIO_ENTITY (from the music list) or as AUDIO_ID (from a video).
 */
class SameStylePresenter(val activity: SameStyleActivity) : BasePresenter(activity) {

    private val model by lazy { SameStyleModel(this) }

    private val musicPlayer by lazy {
        // isPlaying is set only here, and clickHead reads it to decide between pause and play.
        // PREPARE counts as playing, so a tap while the track is buffering pauses it instead of
        // starting it again.
        MusicPlayer { _, state ->
            when (state) {
                PlayerState.PLAY, PlayerState.PREPARE -> model.isPlaying = true
                PlayerState.STOP, PlayerState.PAUSE, PlayerState.COMPLETE, PlayerState.ERROR -> model.isPlaying = false
                else -> {}
            }
            activity.headView.playIcon.setImageResource(if (model.isPlaying) R.mipmap.icon_pause else R.mipmap.icon_play_main)
        }
    }

    /**
     * The music download that is running or last cancelled; it is null after a completed or failed
     * download. It is cancelled before a new download starts and in onDestroy.
     */
    var task: DownloadTask? = null
    /**
     * The sum of every dy passed to onScrolled, used as the distance scrolled from the top.
     */
    private var scrollY = 0

    fun initData() {
        (activity.recycleView.adapter as? HeadFootRecycleAdapter)?.setNewData(model.videoListEntity.data.items)
        val audio = activity.intent.getSerializableExtra(ArgumentKey.AUDIO_ENTITY.value) as? AudioEntity
        if (audio != null) {
            model.audio = audio
            // With an entity, the head fills at once and videos are requested. With only an id,
            // the audio is fetched first. With neither extra, nothing loads.
            setAudio()
            model.requestSameStyle()
        } else {
            activity.intent.getStringExtra(ArgumentKey.AUDIO_ID.value)?.let { model.requestAudioInfo(it) }
        }
    }

    fun setAudio() {
        val audio = model.audio ?: return
        activity.headView.setAudio(audio)
        activity.titleView.titleText.text = audio.title
        // isCollect 0 shows the empty star; any other value shows the filled star.
        activity.collectionImage.setImageResource(if (audio.isCollect == 0) R.mipmap.star_uncollection else R.mipmap.star_collection)
    }

    fun updateList(start: Int, size: Int) {
        // Row 0 is the head view, so data index start sits at adapter position start + 1.
        activity.recycleView.adapter?.notifyItemRangeInserted(start + 1, size)
    }

    /**
     * The title bar fades in over the head view's height, and the next page is asked for near the
     * end of the grid.
     */
    fun onScrolled(dx: Int, dy: Int) {
        scrollY += dy
        val headHeight = activity.headView.height
        // Example: a head 400 px tall and scrollY 100 give alpha 0.25; from 400 on, alpha is 1.
        // Before layout the head height is 0, so the title shows fully. Alpha is updated even on
        // calls with no movement, which return on the next line.
        activity.titleView.alpha = if (headHeight <= 0) 1f else Math.min(1f, Math.max(0f, scrollY.toFloat() / headHeight))
        if (dx == 0 && dy == 0) return
        val layoutManager = activity.recycleView.layoutManager as? GridLayoutManager ?: return
        // Example: with spanCount 3 and itemCount 31 (the head plus 30 videos), a load is asked
        // for once the last visible position passes 25, and again on each scroll after that.
        if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - layoutManager.spanCount * 2) {
            model.requestSameStyle()
        }
    }

    fun clickHead(view: View) {
        val audio = model.audio ?: return
        if (view.id == R.id.same_item_head_collection) {
            // The icon flips at once; collectMusic reports the result.
            val type = if (audio.isCollect == 0) 1 else 0
            activity.collectionImage.setImageResource(if (type == 1) R.mipmap.star_collection else R.mipmap.star_uncollection)
            model.collectMusic(type)
        } else {
            // Any view other than the collection star toggles playback.
            if (model.isPlaying) {
                musicPlayer.pause()
            } else {
                // Listening uses lowPlayUrls, while the download uses playUrls. A null or empty
                // list does nothing.
                audio.lowPlayUrls?.firstOrNull()?.let { musicPlayer.play(it) }
            }
        }
    }

    fun clickItem(position: Int) {
        val items = model.videoListEntity.data.items
        // The position is a data index. Anything outside the list is ignored.
        if (position < 0 || position >= items.size) return
        // The list is parked on the application, as the other grids do; VIDEO_TYPE_SAME pages on
        // from its last item's audio.
        (activity.application as Ace).videoList = model.videoListEntity.copyInstance()
        activity.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_SAME,
                ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                ArgumentKey.REPORT_PAGE.value to EventPage.SAME_STYLE.value)
    }

    fun downLoadMusic() {
        val audio = model.audio ?: return
        // The previous task is cancelled because every download shares one musicDownListener and
        // its total.
        task?.cancel()
        model.musicInfo.musicName = audio.title
        model.musicInfo.musicID = audio.audioID
        // Without playUrls, nothing happens and no message is shown.
        audio.playUrls?.firstOrNull()?.let { url ->
            activity.checkPermissionWithAlert("您没有相关权限，无法使用音乐拍摄", success = {
                model.musicInfo.musicRemotePath = url
                task = DownloadTask.Builder(url, com.draralio.common.utils.musicPath, url.split("/").last() + ".mp3")
                        .setMinIntervalMillisCallbackProcess(100)
                        .setAutoCallbackToUIThread(true)
                        .build()
                task?.enqueue(musicDownListener)
            }, permissions = *arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA))
        }
    }

    private val musicDownListener by lazy {
        object : DownListener() {
            /**
             * Starts at 1 so a progress call before infoReady never divides by zero. It keeps the
             * last length between downloads.
             */
            var total: Long = 1

            override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
                total = info.totalLength
            }

            override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
                if (total > 0) activity.progressView.percent = (currentOffset * 100 / total).toInt()
            }

            override fun taskStart(task: DownloadTask) {
                activity.progressDialog.show()
            }

            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
                // Unlike the home-page DownListener, the dialog closes for every cause, including
                // cancel.
                activity.progressDialog.dismiss()
                when (cause) {
                    EndCause.COMPLETED -> {
                        this@SameStylePresenter.task = null
                        // The !! throws if a completed task reports no file.
                        model.musicInfo.musicPath = task.file!!.absolutePath
                        jumpToRecord()
                    }
                    EndCause.ERROR -> {
                        showToast("下载失败")
                        this@SameStylePresenter.task = null
                    }
                    else -> {}
                }
            }
        }
    }

    private fun jumpToRecord() {
        // The checks run in order and the first failure stops the jump. Music keeps playing until
        // all three pass.
        if (AppConfig.initConfig.maxRecordSec < 0) {
            showToast("暂不支持拍摄")
            return
        }
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        if (UploadService.isUploading) {
            showToast("有视频正在上传，无法拍摄")
            return
        }
        musicPlayer.stop()
        val info = DraftInfo()
        info.musicInfo = model.musicInfo
        // The draft is given fixed audio settings: volume change off (0) and original volume 0f.
        info.canChangeVolume = 0
        info.originalVolume = 0f
        ReportRest.instance.report(EventURL.UGC_PATH,
                "action" to "inshot",
                "referpage" to EventPage.SAME_STYLE.value,
                "draft" to info.isDraft,
                "taskid" to info.draftID,
                "audioid" to info.musicInfo.musicID)
        activity.startActivity(Intent(activity, RecordActivity::class.java).putExtra(ArgumentKey.DRAFT.value, info))
    }

    fun message(eventMessage: EventMessage) {
        // A collect change made on another screen for this music updates the star here.
        if (eventMessage.messageType == EventType.UPDATE_COLLECT) {
            val entity = eventMessage.message as? AudioEntity ?: return
            val audio = model.audio ?: return
            // The same object is skipped; only a different object with the same audioID copies its
            // isCollect here.
            if (entity !== audio && entity.audioID == audio.audioID) {
                audio.isCollect = entity.isCollect
                setAudio()
            }
        }
    }

    override fun onPause() {
        musicPlayer.onPause()
    }

    override fun onResume() {
        musicPlayer.tryContinue()
    }

    /**
     * Not an override, so the activity must call it itself. Both the download and the player are
     * stopped.
     */
    fun onDestroy() {
        task?.cancel()
        musicPlayer.stop()
    }
}
