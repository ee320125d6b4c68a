package com.draralio.ace.main.home.video

import android.content.Context
import android.media.AudioManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.timeToString
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.PlayerState
import com.draralio.player.media.AceMediaPlayer
import com.draralio.player.media.MediaPool
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onSeekBarChangeListener

class AceVideoHolder(itemView: View) : BaseViewHolder(itemView) {

    var media: AceMediaPlayer? = null
    var job: Job? = null
    private var cancelJob: Job? = null
    // 评论更新
    private var commentTask: Job? = null
    private var videoPath: String? = null
    var videoID: String = ""
        private set
    private var taskID: String = ""
    private var prepareTime = 0L
    private var onStateChange: ((state: PlayerState) -> Unit)? = null
    var isContinue: (() -> Boolean)? = null
    lateinit var commentRecycle: RecyclerView
    private lateinit var locationContainer: LinearLayout

    fun stopComment() {
        commentTask?.cancel()
        commentTask = null
    }

    /**
     * Releasing the player here returns it to the pool while the row is off screen; the timer
     * jobs, game view and comment updates are reset so a recycled row starts clean.
     */
    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        getSmallGoodContainer().visibility = View.GONE
        getBigGoodContainer().visibility = View.GONE
        stop()
        job?.cancel()
        cancelJob?.cancel()
        job = null
        cancelJob = null
        getGameView().reset()
        getGameView().setInfo(null)
        stopComment()
    }

    fun continuePlay(): Boolean {
        // A net state of 0 returns true without starting playback or showing the dialog; false is
        // returned only when no play path is available.
        if (getNetState(itemView.context) == 0) {
            return true
        }
        // Playback goes ahead on net state 1 or when AppConfig.canPlay is set; otherwise the
        // network dialog and play icon are shown and nothing starts.
        if (getNetState(itemView.context) == 1 || AppConfig.canPlay) {
            getDialog().dismiss()
        } else {
            showNetDialog()
            getVideoView().playIcon.visibility = View.VISIBLE
            return true
        }
        (AppConfig.appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // The path is cached from the first non-empty playUrl; an empty or null playUrl leaves it
        // null, so the call returns false.
        if (videoPath == null) {
            val playUrl: String = (data as VideoListEntity.Item).playUrl ?: ""
            if (playUrl.isNotEmpty()) {
                videoPath = playUrl
            }
        }
        val path = videoPath ?: return false
        // A player is taken from MediaPool only when none is held, and the state listener is
        // attached once per player; stop() hands it back and clears it, so the next play takes a
        // new one and registers again.
        if (media == null) {
            media = MediaPool.getMedia()
            media?.onStateChange = { state, last -> onStateChange(state, last) }
        }
        // Set before start() so the buffer reports measure from the start request, e.g. set at
        // 1000 ms and PREPAREOK at 1450 ms gives btm and rtm of "450".
        prepareTime = System.currentTimeMillis()
        media?.start(path, true)
        // The loop setting is applied again on every start, because a pooled player may carry the
        // last holder's value.
        media?.setContinue(isContinue?.invoke() ?: false)
        getVideoView().setMediaPlayer(media!!)
        return true
    }

    private fun onStateChange(state: PlayerState, last: PlayerState) {
        when (state) {
            PlayerState.PREPARESTOP -> {
                prepareTime = System.currentTimeMillis()
                ReportRest.instance.report(EventURL.VIDEO_BUFFER
                        , *arrayOf("taskid" to taskID
                        , "videoid" to videoID
                        , "local" to "0"
                        , "definition" to "sd"
                        , "buffer" to "7"
                        , "btm" to "${System.currentTimeMillis() - prepareTime}"
                        , "rtm" to "${System.currentTimeMillis() - prepareTime}"))
            }
            PlayerState.PREPAREOK -> {
                // 设置进度条
                media?.let {
                    val duration = it.getDuration()
                    getProgress().max = duration.toInt()
                    getTotalTime().text = duration.timeToString()
                }
                /**
                 * 视频缓冲完成
                 */
                ReportRest.instance.report(EventURL.VIDEO_BUFFER
                        , *arrayOf("taskid" to taskID
                        , "videoid" to videoID
                        , "local" to "0"
                        , "definition" to "sd"
                        , "buffer" to "0"
                        , "btm" to "${System.currentTimeMillis() - prepareTime}"
                        , "rtm" to "${System.currentTimeMillis() - prepareTime}"))

            }
            PlayerState.PREPARE -> {
                prepareTime = System.currentTimeMillis()
                media?.let {
                    it.progressListener = { duration ->
                        getProgress().progress = duration.toInt()
                        getNowTime().text = duration.timeToString()
                        getGameView().setTime(duration)
                    }
                }
            }
            PlayerState.PAUSE -> {
                // et is whole seconds by integer division, e.g. playTotal 12500 gives "12";
                // nothing is sent until both IDs are set and a player is held.
                if (videoID.isNotEmpty() && taskID.isNotEmpty() && media != null) {
                    /**
                     * 播放完成
                     */
                    ReportRest.instance.report(EventURL.VIDEO_PLAY_COMPLETE
                            , *arrayOf("taskid" to taskID
                            , "videoid" to videoID
                            , "definition" to "sd"
                            , "buffer" to "3"
                            , "bt" to "0"
                            , "et" to "${(media?.playTotal ?: 0L) / 1000}"
                            , "local" to "0"))
                }
            }
            PlayerState.STOP, PlayerState.COMPLETE -> {
                // 设置进度条
                getProgress().progress = 0
                // A pause has already sent the completion report, so a stop that comes right after
                // a pause does not send it twice.
                if (last != PlayerState.PAUSE) {
                    /**
                     * 播放完成
                     */
                    ReportRest.instance.report(EventURL.VIDEO_PLAY_COMPLETE
                            , *arrayOf("taskid" to taskID
                            , "videoid" to videoID
                            , "definition" to "sd"
                            , "buffer" to "3"
                            , "bt" to "0"
                            , "et" to "${(media?.playTotal ?: 0L) / 1000}"
                            , "local" to "0"))
                }


            }
            else -> {
            }
        }
        // The outside listener runs for every state, after this holder has updated its own views
        // and reports.
        onStateChange?.invoke(state)
    }

    fun stop() {
        media?.stop()
        media?.let { MediaPool.releaseMedia(it) }
        media = null
    }

    fun pause() {
        media?.pause()
    }


    /**
     * Any state other than PLAY goes through continuePlay, so resuming can still be blocked by the
     * network check.
     */
    fun clickVideo() {
        if (media?.state == PlayerState.PLAY) {
            pause()
        } else {
            continuePlay()
        }
    }

    override fun proxyClick() {
        getCommentContainer().setOnClickListener(onClickListener)
        getShareContainer().setOnClickListener(onClickListener)
        getAuthorName().setOnClickListener(onClickListener)
        getLikeContainer().setOnClickListener(onClickListener)
        getThinkButton().setOnClickListener(onClickListener)
        getFollow().setOnClickListener(onClickListener)
        getChallengeView().setOnClickListener(onClickListener)
        // The love view reports its click as a click on the whole row.
        getLoveView().setSingleClick { onClickListener.onClick(itemView) }
        locationContainer.setOnClickListener(onClickListener)
        getChallengeTag().setOnClickListener(onClickListener)
        getPureOn().onClick {
            UmengProxy.onEvent(getPureOn().context, UMengEventID.HOME_PURE_CLICK.value)
            hideProgress(true)
            EventBus.getDefault().post(EventMessage(EventType.CHANGE_PURE))
            // Switching to pure mode also passes a click on to the looper container's handler.
            onClickListener.onClick(getLooperContainer())
        }
        getPureOff().onClick {
            hideProgress(false)
            EventBus.getDefault().post(EventMessage(EventType.CHANGE_NORMAL))
        }
        getProgress().onSeekBarChangeListener {
            // 拖动结束后跳转到所选位置
            onStopTrackingTouch {
                // The bar's max is the player's duration, so its progress is already in the unit
                // seekTo takes.
                media?.seekTo(getProgress().progress.toLong())
            }
        }
        getSmallGoodContainer().onClick {
            onClickListener.onClick(getSmallGoodContainer())
            // Clicking the small good container cancels its pending job, so that job never runs
            // afterwards.
            job?.cancel()
            job = null
        }
        commentRecycle.setOnClickListener(onClickListener)
        getBigGoodContainer().setOnClickListener(onClickListener)
        getBigCancel().onClick {
            cancelBigGood()
            val item = data as VideoListEntity.Item
            ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf("referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value
                    , "action" to ActionID.CLICK_PRODUCT_CLOSE.value
                    , "param1" to item.videoID
                    , "param2" to (item.goodInfoEntity?.data?.goodID ?: "")))
        }
        getLooperContainer().setOnClickListener(onClickListener)
    }

    fun setLooperWithUI(isContinue: Boolean) {
        if (!isContinue) {
            getLooperImage().imageResource = R.mipmap.icon_main_play_looper
            getLooperText().text = "单循环"
        } else {
            getLooperImage().imageResource = R.mipmap.icon_main_play_nomal
            getLooperText().text = "自动连播"
        }
        // Only the player held now is changed; continuePlay applies the isContinue callback again
        // on the next start.
        media?.setContinue(isContinue)
    }

}
