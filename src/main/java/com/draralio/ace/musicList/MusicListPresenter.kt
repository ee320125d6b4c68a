/*
 * Drives a music list screen: it reads the genre and calling context from the activity's intent,
 * asks MusicListModel for pages of audio entries, and keeps the RecyclerView and its footer in
 * step as pages arrive, end or fail. Row taps either toggle a collect flag, open a same-style
 * page, preview a track through MusicPlayer, or download the chosen track's first play URL. The
 * shared state is musicListModel.nowPlayPosition, which the tap handler sets and the player
 * callback reads to decide which row shows as playing. When a download completes, musicInfo is
 * either sent back to the recording or editing screen by event or packed into a new draft that
 * opens RecordActivity. Playback buffering and user actions are reported through ReportRest along
 * the way.
 */
package com.draralio.ace.musicList

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.ImageView
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.sameStyle.SameStyleActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.musicPath
import com.draralio.net.entity.AudioEntity
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.MusicGenreEntity
import com.draralio.net.filedownload.DownListener
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.PlayerState
import com.draralio.player.music.MusicPlayer
import java.io.Serializable
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class MusicListPresenter(val activity : MusicListActivity):BasePresenter(activity){

    /**
     * Created on first use and given this presenter as its constructor argument.
     */
    private val musicListModel by lazy { MusicListModel(this) }
    /**
     * The callback acts only while nowPlayPosition is 0 or more, so setting it to -1 silences
     * later state changes. PLAY and PREPARE both reset prepareTime, so the btm reported at
     * PREPAREOK is the time since the latest of them.
     */
    private val musicPlayer by lazy { MusicPlayer(){player , state->
        if(musicListModel.nowPlayPosition>=0) {
            when (state) {
                PlayerState.PLAY, PlayerState.PREPARE -> {
                    prepareTime = System.currentTimeMillis()
                    // A null or empty list skips the row update, leaving the flags untouched.
                    musicListModel.musicList.takeIf { !it.isNullOrEmpty() }?.apply {
                        this[musicListModel.nowPlayPosition].isPlay = true
                        updateMusicItem(musicListModel.nowPlayPosition)
                        if (state == PlayerState.PREPARE) {
                            // A new UUID per prepare lets the later PREPAREOK or ERROR report for
                            // that attempt carry the same task id.
                            this[musicListModel.nowPlayPosition].taskID = UUID.randomUUID().toString()
                        }
                    }
                }
                PlayerState.STOP, PlayerState.PAUSE -> {
                    musicListModel.musicList.takeIf { !it.isNullOrEmpty() }?.apply {
                        this[musicListModel.nowPlayPosition].isPlay = false
                        updateMusicItem(musicListModel.nowPlayPosition)
                    }
                }
                PlayerState.PREPAREOK -> {
                    // Stores the track length on the shared musicInfo, which later travels with
                    // the event or draft once a download completes.
                    musicListModel.musicInfo.musicDuration = player.getDuration()
                    // The buffer value is "0" here, "-1" on ERROR, "3" when a preview is stopped
                    // or replaced and "2" on destroy. btm is milliseconds since prepareTime: a
                    // prepare started at 1000 and ready at 1350 reports 350.
                    ReportRest.instance.report(EventURL.AUDIO_BUFFER,
                        "taskid" to musicListModel.musicList[musicListModel.nowPlayPosition].taskID,
                        "buffer" to "0",
                        "btm" to System.currentTimeMillis() - prepareTime,
                        "audioid" to musicListModel.musicList[musicListModel.nowPlayPosition].audioID)
                }
                PlayerState.ERROR -> {
                    ReportRest.instance.report(EventURL.AUDIO_BUFFER,
                        "taskid" to musicListModel.musicList[musicListModel.nowPlayPosition].taskID,
                        "buffer" to "-1",
                        "audioid" to musicListModel.musicList[musicListModel.nowPlayPosition].audioID)
                }
                else -> {}
            }
        }
    } }

    /**
     * Written by the player callback on PLAY and PREPARE and read only when PREPAREOK is reported.
     */
    var prepareTime = System.currentTimeMillis()

    /**
     * Must run before any taps, because clickItem and the download listener read genre, from,
     * draftID and challengeInfoEntity, which are filled here from the intent. A missing source
     * defaults to MAIN, and a missing challenge becomes an empty ChallengeInfoEntity.
     */
    fun initData(){
        musicListModel.genre = activity.intent.getSerializableExtra(ArgumentKey.MUSIC_LIST_DATA.value) as? MusicGenreEntity
        activity.titleView.titleText.text = musicListModel.genre?.genreName
        musicListModel.requestMusicList()
        // Requests the next page once the list is scrolled close to its end
        activity.recycleView.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Zero deltas, as RecyclerView sends after a layout pass, are ignored.
                if(dx == 0 && dy == 0){
                    return
                }
                val layoutManager = activity.recycleView.layoutManager ?: return
                // GridLayoutManager extends LinearLayoutManager, so it is excluded here to reach
                // its own branch. A linear list loads more once the last visible position is
                // within the final two items: with 20 items, position 17 returns and 18 triggers a
                // request.
                if(layoutManager is LinearLayoutManager && layoutManager !is GridLayoutManager){
                    val lastPosition = layoutManager.findLastVisibleItemPosition()
                    if(lastPosition <= layoutManager.itemCount -3){
                        return
                    }
                }else if(layoutManager is GridLayoutManager){
                    val lastPosition = layoutManager.findLastVisibleItemPosition()
                    // A grid uses a two-row margin instead: with 30 items and 3 spans, position 24
                    // returns and 25 triggers a request.
                    if(lastPosition <= layoutManager.itemCount - layoutManager.spanCount * 2){
                        return
                    }
                }else if(layoutManager is StaggeredGridLayoutManager){
                    // Each span reports its own last visible position; the largest one is compared
                    // with the same two-row threshold, and an empty result ends the check.
                    val everyLastPosition = IntArray(layoutManager.spanCount)
                    layoutManager.findLastVisibleItemPositions(everyLastPosition)
                    val lastPosition = everyLastPosition.maxOrNull() ?: return
                    if(lastPosition <= layoutManager.itemCount - layoutManager.spanCount * 2){
                        return
                    }
                }else{
                    return
                }
                // This fires on every qualifying scroll event, not once per page.
                musicListModel.requestMusicList()
            }

        })
        musicListModel.from = activity.intent.getSerializableExtra(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value) as? ArgumentValue ?: ArgumentValue.MAIN
        // draftID is overwritten only when the intent carries one.
        activity.intent.getStringExtra(ArgumentKey.DRAFT_ID.value)?.apply { musicListModel.draftID = this }
        musicListModel.challengeInfoEntity = activity.intent.getSerializableExtra(ArgumentKey.CHALLENGE_INFO.value) as? ChallengeInfoEntity ?: ChallengeInfoEntity()
    }

    /**
     * The first page goes in with setNewData while the adapter has no data; later pages only
     * notify the inserted range, where start and size describe the slice just appended to
     * musicList. Either way the footer is hidden afterwards.
     */
    fun notifyData(start: Int,size: Int){
        (activity.recycleView.adapter as HeadFootRecycleAdapter).apply {
            if(data == null)  setNewData(musicListModel.musicList) else notifyItemRangeInserted(start,size)
        }
        activity.footView.visibility = View.GONE
        activity.footProgress.visibility = View.GONE
    }

    /**
     * Shows the footer with the end-of-list text and hides the spinner.
     */
    fun hasNoMore(){
        activity.footView.visibility = View.VISIBLE
        activity.footView.setText(R.string.has_no_more)
        activity.footProgress.visibility = View.GONE
    }

    /**
     * While the list is still empty no loading footer appears, so only later pages show it.
     */
    fun requestNow(){
        if(musicListModel.musicList.isNotEmpty()) {
            activity.footView.visibility = View.VISIBLE
            activity.footProgress.visibility = View.VISIBLE
            activity.footView.setText(R.string.loading_more)
        }
    }

    /**
     * A null adapter or one of another type means nothing is redrawn; position is passed straight
     * through as the adapter position.
     */
    private fun updateMusicItem(position: Int){
        activity.recycleView.adapter.apply {
            if(this != null && this is HeadFootRecycleAdapter){
                notifyItemChanged(position)
            }
        }
    }

    /**
     * Dispatches on the id of the tapped view; any id not matched below toggles the preview of
     * that row.
     */
    fun clickItem(view: View, position: Int){
        when(view.id){
            R.id.music_recycle_item_collect->{
                val musicInfo = musicListModel.musicList[position]
                // The icon and isCollect change at once, before the model's request finishes; 1
                // means collected, and the second argument to collectMusic is the new state.
                if(musicInfo.isCollect == 1){
                    (view as ImageView).setImageResource(R.mipmap.star_uncollection)
                    musicListModel.collectMusic(position,0)
                    musicInfo.isCollect = 0
                }else{
                    (view as ImageView).setImageResource(R.mipmap.star_collection)
                    musicInfo.isCollect = 1
                    musicListModel.collectMusic(position,1)
                }
                // Outside MAIN the report names the change-music page and adds draftID as param3.
                if(musicListModel.from!=ArgumentValue.MAIN) {
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        "action" to ActionID.LIKE_AUDIO.value,
                        "referpage" to EventPage.CHANGE_MUSIC_PAGE.value,
                        "param1" to musicInfo.audioID,
                        "param3" to musicListModel.draftID)
                }else{
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        "action" to ActionID.LIKE_AUDIO.value,
                        "referpage" to EventPage.SELECT_MUSIC_PAGE.value,
                        "param1" to musicInfo.audioID)
                }

            }
            R.id.music_recycle_item_more->{
                val audioInfo = musicListModel.musicList[position]
                // Same-style is opened only from MAIN; other sources show a toast instead but
                // still report the tap.
                if(musicListModel.from!=ArgumentValue.MAIN) {
                    showToast("更换音乐时无法使用同款再次拍摄")
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        "action" to ActionID.LIST_VIDEO.value,
                        "referpage" to EventPage.MUSIC_LIST_PAGE.value,
                        "param1" to audioInfo.audioID,
                        "param3" to musicListModel.draftID)
                }else {
                    activity.startActivity<SameStyleActivity>(ArgumentKey.AUDIO_ENTITY.value to  musicListModel.musicList[position])
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        "action" to ActionID.LIST_VIDEO.value,
                        "referpage" to EventPage.MUSIC_LIST_PAGE.value,
                        "param1" to audioInfo.audioID)
                }
            }
            R.id.music_recycle_confirm_use->{
                // Cancelling any earlier download first keeps a single task bound to the shared
                // listener and the shared musicInfo.
                task?.cancel()
                musicListModel.musicInfo.musicName = musicListModel.musicList[position].title
                musicListModel.musicInfo.musicID = musicListModel.musicList[position].audioID
                // Only the first play URL is used, and a null URL list skips the download. The
                // download starts only after storage, audio and camera permissions are granted,
                // and that URL is stored as musicRemotePath.
                musicListModel.musicList[position].playUrls?.first()?.apply {
                    activity.checkPermissionWithAlert("您没有相关权限，无法使用音乐拍摄",success = {
                        task = downLoadMusic(this)
                        musicListModel.musicInfo.musicRemotePath = this
                    }, permissions = *arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.RECORD_AUDIO,android.Manifest.permission.CAMERA))
                }
            }
            else->{
                if(musicListModel.musicList==null || musicListModel.musicList.isEmpty()){
                    return
                }
                // Tapping the current row stops it when playing, reports it with buffer "3" and
                // clears nowPlayPosition to -1; when not playing, it restarts from the first
                // lowPlayUrls entry.
                if(position==musicListModel.nowPlayPosition){
                    if(musicListModel.musicList[position].isPlay){
                        musicPlayer.stop()
                        ReportRest.instance.report(EventURL.AUDIO_BUFFER,
                            "taskid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition<musicListModel.musicList.size }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty(),
                            "buffer" to "3",
                            "audioid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition<musicListModel.musicList.size }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty())
                        musicListModel.nowPlayPosition = -1
                    }else{
                        musicListModel.musicList[position].lowPlayUrls?.first()?.apply { musicPlayer.play(this) }
                        musicListModel.nowPlayPosition = position
                    }
                }else{
                    // Switching rows reports the previous row and stops it if it was playing. The
                    // new position is then stored before play, so the PREPARE callback marks the
                    // right row.
                    if(musicListModel.nowPlayPosition>=0){
                        ReportRest.instance.report(EventURL.AUDIO_BUFFER,
                            "taskid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition<musicListModel.musicList.size }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty(),
                            "buffer" to "3",
                            "audioid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition<musicListModel.musicList.size }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty())
                        if(musicListModel.musicList[musicListModel.nowPlayPosition].isPlay){
                            musicPlayer.stop()
                        }
                    }
                    musicListModel.nowPlayPosition = position
                    musicListModel.musicList[position].lowPlayUrls?.first()?.apply { musicPlayer.play(this) }
                }
            }
        }
    }

    /**
     * Broadcasts the changed entry on EventBus under UPDATE_COLLECT for any subscriber to refresh.
     */
    fun notifyCollectList(item : AudioEntity){
        EventBus.getDefault().post(EventMessage(EventType.UPDATE_COLLECT,item))
    }

    /**
     * Pauses the preview with the screen; onResume asks the player to continue.
     */
    override fun onPause() {
        musicPlayer.onPause()
    }

    override fun onResume() {
        musicPlayer.tryContinue()
    }

    /**
     * One lazily created listener is shared by every download task, so total holds the length from
     * whichever task last reported infoReady.
     */
    private val musicDownListener by lazy {
        object : DownListener(){

            /**
             * Starts at 1 rather than 0; progress is skipped while total is 0 or negative.
             */
            var total :Long = 1
            override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
                total = info.totalLength
            }

            override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
                // The percent is computed in Long before narrowing: 2,500,000 of 5,000,000 bytes
                // gives 50.
                if (total > 0) activity.progressView.percent = (currentOffset*100/total).toInt()
            }

            override fun taskStart(task: DownloadTask) {
                activity.progressDialog.show()
            }

            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
                // The dialog is dismissed for every end cause, including cancel.
                activity.progressDialog.dismiss()
                when(cause){
                    EndCause.COMPLETED->{
                        // Clearing task on success leaves nothing for a later cancel in clickItem
                        // or onDestroy to stop.
                        this@MusicListPresenter.task = null
                        musicListModel.musicInfo.musicPath = task.file!!.absolutePath
                        // For any source other than MAIN the screen closes and returns musicInfo
                        // by event: RECORD goes to the recording screen and every other source to
                        // editing.
                        if(musicListModel.from != ArgumentValue.MAIN){
                            activity.finish()
                            if(musicListModel.from == ArgumentValue.RECORD){
                                sendEvent(EventMessage(EventType.MUSIC_BACK_RECORD,musicListModel.musicInfo))
                            }else{
                                sendEvent(EventMessage(EventType.MUSIC_BACK_EDIT,musicListModel.musicInfo))
                            }
                        }else{
                            // A negative maxRecordSec disables shooting; otherwise the user must
                            // be logged in and no upload may be running before a draft is built.
                            if(AppConfig.initConfig.maxRecordSec >=0) {
                                if(!AppConfig.isLogin){
                                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                                    return
                                }
                                if(UploadService.isUploading){
                                    showToast("有视频正在上传，无法拍摄")
                                    return
                                }
                                val recordIntent = Intent(activity, RecordActivity::class.java)
                                val info = DraftInfo()
                                info.musicInfo = musicListModel.musicInfo
                                // The new draft starts with volume change off and the original
                                // volume at 0.
                                info.canChangeVolume = 0
                                info.originalVolume = 0f
                                info.challengeInfo = musicListModel.challengeInfoEntity
                                recordIntent.putExtra(ArgumentKey.DRAFT.value, info as Serializable)
                                // The preview stops before RecordActivity opens, and its row is
                                // reported with buffer "3".
                                musicPlayer.stop()
                                // Both bounds are checked because nowPlayPosition may be -1 here;
                                // an out-of-range index reports an empty id.
                                ReportRest.instance.report(EventURL.AUDIO_BUFFER,
                                    "taskid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition>=0 && musicListModel.nowPlayPosition<musicListModel.musicList.size }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty(),
                                    "buffer" to "3",
                                    "audioid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition>=0 && musicListModel.nowPlayPosition<musicListModel.musicList.size }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty())
                                ReportRest.instance.report(EventURL.UGC_PATH,
                                    "action" to "inshot",
                                    "referpage" to EventPage.SELECT_MUSIC_PAGE.value,
                                    "draft" to info.isDraft,
                                    "taskid" to info.draftID,
                                    "audioid" to info.musicInfo.musicID)
                                activity.startActivity(recordIntent)
                            }else{
                                showToast("暂不支持拍摄")
                            }
                        }
                    }
                    // On error a toast is shown and the task is cancelled and dropped, so the next
                    // confirm starts a fresh one.
                    EndCause.ERROR->{
                        showToast("下载失败")
                        this@MusicListPresenter.task?.cancel()
                        this@MusicListPresenter.task = null
                    }
                    else -> {}
                }
            }

        }
    }
    /**
     * The one active download, set in clickItem's confirm branch and cleared by the listener on
     * completion or error.
     */
    var task : DownloadTask? = null

    /**
     * Saves under musicPath with the URL's last path segment plus .mp3, so a URL ending in /abc123
     * saves as abc123.mp3. Progress callbacks come at most every 100 ms and are posted to the UI
     * thread, where the listener updates views.
     */
    private fun downLoadMusic(url: String): DownloadTask{
        val musicPath = com.draralio.common.utils.musicPath
        val task = DownloadTask.Builder(url,musicPath,url.split("/").last()+".mp3")
            .setMinIntervalMillisCallbackProcess(100)
            .setAutoCallbackToUIThread(true)
            .build()
        task.enqueue(musicDownListener)
        return task
    }

    /**
     * Cancels the download, reports the current row with buffer "2" and stops the player; the
     * bounds check yields an empty id when nothing plays.
     */
    fun onDestroy() {
        task?.cancel()
        ReportRest.instance.report(EventURL.AUDIO_BUFFER,
            "taskid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition<musicListModel.musicList.size && musicListModel.nowPlayPosition>=0 }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty(),
            "buffer" to "2",
            "audioid" to musicListModel.musicList.takeIf { musicListModel.nowPlayPosition<musicListModel.musicList.size && musicListModel.nowPlayPosition>=0 }?.get(musicListModel.nowPlayPosition)?.audioID.orEmpty())
        musicPlayer.stop()
    }

    /**
     * Shows the network-error footer after a 300 ms delay on the main thread; the isActive check
     * skips it if the coroutine was cancelled during the delay.
     */
    fun netError(){
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            if(isActive){
                activity.footView.visibility = View.VISIBLE
                activity.footView.setText(R.string.net_error)
                activity.footProgress.visibility = View.GONE
            }
        }
    }

}
