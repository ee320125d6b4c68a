/*
 * Drives the music-picking screen: it reads where the fragment was opened from, loads the head,
 * hot, collected and local lists through the model, plays previews with one MusicPlayer, and
 * returns or records with the chosen track. The row being previewed is identified by playList
 * together with model.nowPlayPosition, and stopMusic clears both before any page switch, search,
 * download or navigation. isShowLocalVideo records that recycleView has been swapped to the
 * local-video grid, which cancelShowData undoes. task holds the one running music download, and
 * its end is handled by musicDownListener before backWithMusic returns the track or starts
 * recording.
 */
package com.draralio.ace.selectMusic

import android.Manifest
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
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
import com.draralio.ace.buildVideo.localVideo.LocalEditActivity
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.musicList.MusicListActivity
import com.draralio.ace.sameStyle.SameStyleActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.widget.AceTabLayout
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.PermissionCode
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.net.entity.AudioEntity
import com.draralio.net.filedownload.DownListener
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.PlayerState
import com.draralio.player.music.MusicPlayer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.support.v4.startActivity

/**
 * 选择音乐：头部的分类和 热门/收藏/本地 三个页签，搜索，推荐音乐，上传本地视频，试听、收藏和使用音乐。
 * The fragment comes from the home "shot" tab (FROM = MAIN), or from the recording or edit screen
 * (FROM = RECORD / EDIT, with the draft), which get the chosen music back by EventBus.
 */
class SelectMusicPresenter(val fragment: SelectMusicFragment) : BasePresenter(fragment.activity) {

    /**
     * Built lazily with this presenter and a callback that hands head data straight to the
     * fragment's head view.
     */
    private val model by lazy { MusicModel(this) { fragment.headView.updateView(it) } }

    //正在试听的列表，nowPlayPosition 是它里面的位置
    private var playList: MutableList<AudioEntity>? = null
    //本地视频界面是否在显示
    private var isShowLocalVideo = false
    /**
     * The single running music download. It is cancelled by a new use, by back and on destroy, and
     * set to null only after a completed or failed end.
     */
    var task: DownloadTask? = null

    private val musicPlayer by lazy {
        // Maps each player state onto the row at nowPlayPosition. Other states leave the row alone
        // and skip the redraw, and after stopMusic the position is -1, so getOrNull finds nothing
        // and a late callback does nothing.
        MusicPlayer { _, state ->
            playList?.getOrNull(model.nowPlayPosition)?.let { item ->
                when (state) {
                    PlayerState.PLAY, PlayerState.PREPARE -> item.isPlay = true
                    PlayerState.STOP, PlayerState.PAUSE, PlayerState.ERROR -> item.isPlay = false
                    else -> return@let
                }
                notifyPlayItem()
            }
        }
    }

    fun initData() {
        // A missing or foreign value falls back to MAIN, so the screen then behaves as the home
        // entry.
        model.from = fragment.arguments?.get(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value) as? ArgumentValue
                ?: ArgumentValue.MAIN
        (fragment.arguments?.get(ArgumentKey.DRAFT.value) as? DraftInfo)?.let { model.challengeInfoEntity = it.challengeInfo }
        // The enter animation runs at every show; the lists are loaded only once.
        if (fragment.musicAdapter.data == null) {
            // The adapter is given the model's own search list, so the clear and insert calls
            // later in this class only need notify calls to show.
            fragment.searchAdapter.setNewData(model.searchMusicEntity.data.items)
            fragment.searchRecycle.addOnScrollListener(loadMoreListener { model.requestSearch() })
            fragment.recycleView.addOnScrollListener(loadMoreListener {
                when (model.nowPage) {
                    // Page 2 (local) is not paged, so it has no branch here.
                    0 -> model.requestMusic()
                    1 -> model.getCollectMusic()
                }
            })
            model.requestHead()
            showPage(0)
        }
    }

    /**
     * Fires when the last visible row is within the last two positions; with itemCount 20 it fires
     * at 18 or 19. It fires again on every further scroll event near the end, so repeated requests
     * are not filtered here.
     */
    private fun loadMoreListener(loadMore: () -> Unit) = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dx == 0 && dy == 0) return
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - 3) loadMore()
        }
    }

    /**
     * page 0 热门 1 收藏 2 本地；the list shows under the head view.
     */
    private fun showPage(page: Int) {
        // Stopping first lets notifyPlayItem redraw the row in the list that is still bound,
        // before the adapter data changes.
        stopMusic()
        model.nowPage = page
        when (page) {
            0 -> {
                // The adapter holds the entity's list object itself, which lets notifyPlayItem
                // match it by identity and lets updateMusicList insert into it.
                fragment.musicAdapter.setNewData(model.hotMusicEntity.data.items)
                // A new list counts as not paged through yet (the entity starts at lastPage 1).
                if (model.hotMusicEntity.data.items.isEmpty()) model.hotMusicEntity.data.lastPage = 0
                // Requested on every switch to this tab, not only the first.
                model.requestMusic()
            }
            1 -> {
                fragment.musicAdapter.setNewData(model.collectMusicEntity.data.items)
                if (model.collectMusicEntity.data.items.isEmpty()) model.collectMusicEntity.data.lastPage = 0
                model.getCollectMusic()
            }
            2 -> {
                fragment.musicAdapter.setNewData(model.localMusicList)
                checkLocalMusic()
            }
        }
    }

    fun onHiddenChanged(hidden: Boolean) {
        if (hidden) stopMusic()
    }

    fun onDestroyView() {
        // The download is cancelled before the player is released, so neither outlives the view.
        task?.cancel()
        musicPlayer.release()
    }

    override fun onPause() {
        musicPlayer.onPause()
    }

    override fun onResume() {
        // Gives the player a chance to carry on after the pause it was given in onPause.
        musicPlayer.tryContinue()
    }

    /**
     * Back closes what is open on the sheet and stops the preview; closing the sheet is left to
     * the host.
     */
    fun onBackPress() {
        // Each open layer is closed in turn: preview, download and its dialog, the local-video
        // grid, then the search view.
        stopMusic()
        task?.cancel()
        if (fragment.progressDialog.isShowing) fragment.progressDialog.dismiss()
        if (isShowLocalVideo) cancelShowData()
        if (model.isShowSearch) fragment.searchView.resetSearch()
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            // A collect change made on the genre list or the same-music page.
            EventType.UPDATE_COLLECT -> {
                // Messages that do not carry an AudioEntity are ignored.
                val entity = eventMessage.message as? AudioEntity ?: return
                val collectItems = model.collectMusicEntity.data.items
                // Every hot row with the same audio ID takes the new collect state in place.
                model.hotMusicEntity.data.items.filter { it.audioID == entity.audioID }.forEach { it.isCollect = entity.isCollect }
                if (entity.isCollect == 1) {
                    // The duplicate check keeps one entry per audio ID when the same collect event
                    // arrives more than once.
                    if (collectItems.none { it.audioID == entity.audioID }) collectItems.addFirst(entity)
                } else {
                    collectItems.removeAll { it.audioID == entity.audioID }
                }
                // One full refresh covers whichever page the adapter currently shows.
                fragment.musicAdapter.notifyDataSetChanged()
            }
            EventType.MUSIC_BACK_HOME -> stopMusic()
            else -> {}
        }
    }

    //本地音乐
    fun checkLocalMusic() {
        // The model loads local music only after both storage permissions are granted.
        fragment.checkPermissionWithAlert("您没有相关权限，无法读取本地音乐", PermissionCode.REQUEST_LOCAL_MUSIC_CODE.value,
                success = { model.getLocalMusic() },
                permissions = *arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    //本地视频
    fun checkLocalVideo() {
        fragment.checkPermissionWithAlert("您没有相关权限，无法读取本地视频", PermissionCode.REQUEST_LOCAL_VIDEO_CODE.value,
                success = { model.requestLocalVideo() },
                permissions = *arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    /**
     * 上传：the list turns into a grid of local videos; one of them opens the local editor.
     */
    fun clickUpLoad() {
        stopMusic()
        checkLocalVideo()
    }

    //退出本地视频界面
    fun cancelShowData() {
        isShowLocalVideo = false
        // Puts back the linear layout and music adapter that updateLocalVideo swapped out, and
        // shows the record controls again.
        fragment.recycleView.layoutManager = LinearLayoutManager(fragment.activity)
        fragment.recycleView.adapter = fragment.musicAdapter
        fragment.nullText.visibility = View.GONE
        fragment.cancelImage.visibility = View.GONE
        fragment.startRecordText.visibility = View.VISIBLE
        fragment.startRecordImage.visibility = View.VISIBLE
    }

    fun cancel() {
        // While the local-video grid shows, cancel only closes it; otherwise the host activity
        // gets the back press.
        if (isShowLocalVideo) cancelShowData() else fragment.activity?.onBackPressed()
    }

    fun clickLocalItem(position: Int) {
        val video = model.localVideoList.getOrNull(position) ?: return
        // A negative maxRecordSec turns editing off, checked before any draft is built.
        if (AppConfig.initConfig.maxRecordSec < 0) {
            showToast("暂不支持编辑")
            return
        }
        val draftInfo = DraftInfo()
        // The draft is marked as a local edit and carries just the one picked video.
        draftInfo.isLocal = 1
        draftInfo.challengeInfo = model.challengeInfoEntity
        draftInfo.videoInfoList = mutableListOf(video)
        fragment.startActivity<LocalEditActivity>(ArgumentKey.DRAFT.value to draftInfo)
    }

    /**
     * Head view: a tab (the tab layout is the view) switches the page, a genre opens its list.
     */
    fun clickMusicHead(view: View, position: Int) {
        // A tap on the tab layout passes the tab index, which is the page number 0 to 2.
        if (view is AceTabLayout) {
            showPage(position)
            return
        }
        val genre = model.genreListEntity.data?.items?.getOrNull(position) ?: return
        stopMusic()
        fragment.startActivity<MusicListActivity>(ArgumentKey.MUSIC_LIST_DATA.value to genre,
                ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value to model.from,
                ArgumentKey.DRAFT_ID.value to model.draftID,
                ArgumentKey.CHALLENGE_INFO.value to model.challengeInfoEntity)
    }

    fun clickMusicTitle() {
        // Title taps are only consumed, as the fragment's own title handler does.
    }

    fun clickMusicItem(view: View, position: Int) {
        // Every page other than 0 and 1 uses the local list.
        val list = when (model.nowPage) {
            0 -> model.hotMusicEntity.data.items
            1 -> model.collectMusicEntity.data.items
            else -> model.localMusicList
        }
        clickItem(list, view, position)
    }

    fun clickSearchItem(view: View, position: Int) {
        clickItem(model.searchMusicEntity.data.items, view, position)
    }

    private fun clickItem(list: MutableList<AudioEntity>, view: View, position: Int) {
        val item = list.getOrNull(position) ?: return
        when (view.id) {
            R.id.music_recycle_item_collect -> {
                // Toggles: 1 becomes 0, and any other value becomes 1. The field and icon change
                // before the model request.
                val type = if (item.isCollect == 1) 0 else 1
                item.isCollect = type
                (view as ImageView).setImageResource(if (type == 1) R.mipmap.star_collection else R.mipmap.star_uncollection)
                model.collectMusic(model.nowPage, position, type)
            }
            R.id.music_recycle_item_more -> {
                // Same-style shooting is offered only from the home entry.
                if (model.from != ArgumentValue.MAIN) {
                    showToast("更换音乐时无法使用同款再次拍摄")
                } else {
                    stopMusic()
                    fragment.startActivity<SameStyleActivity>(ArgumentKey.AUDIO_ENTITY.value to item)
                }
            }
            R.id.music_recycle_confirm_use -> useMusic(item)
            else -> {
                // A tap on the playing row stops it; any other row starts its preview.
                if (playList === list && position == model.nowPlayPosition && item.isPlay) {
                    stopMusic()
                } else {
                    stopMusic()
                    playList = list
                    model.nowPlayPosition = position
                    // Previews use lowPlayUrls; without one nothing plays, although playList and
                    // the position are still set.
                    item.lowPlayUrls?.firstOrNull()?.let { musicPlayer.play(it) }
                }
            }
        }
    }

    private fun stopMusic() {
        // Only a tracked row is stopped and redrawn; the position is reset to -1 in every case.
        playList?.getOrNull(model.nowPlayPosition)?.let {
            musicPlayer.stop()
            it.isPlay = false
            notifyPlayItem()
        }
        model.nowPlayPosition = -1
    }

    private fun notifyPlayItem() {
        // The adapter is chosen by list identity. In the music list, preview position 4 is adapter
        // item 5 because of the head view.
        if (playList === model.searchMusicEntity.data.items) {
            fragment.searchAdapter.notifyItemChanged(model.nowPlayPosition)
        } else if (playList === fragment.musicAdapter.data) {
            // Row 0 is the head view.
            fragment.musicAdapter.notifyItemChanged(model.nowPlayPosition + 1)
        }
    }

    /**
     * 确认使用：local music is used as it is, other music is downloaded first.
     */
    private fun useMusic(item: AudioEntity) {
        // A download still running is dropped before the new track's info is written.
        task?.cancel()
        stopMusic()
        model.musicInfo.musicName = item.title
        model.musicInfo.musicID = item.audioID
        model.musicInfo.isLocal = item.isLocal
        // Without a play URL, name, ID and local flag are already written, but nothing is
        // returned.
        val url = item.playUrls?.firstOrNull() ?: return
        model.musicInfo.musicRemotePath = url
        // For local music the URL is the file path, so no download is needed.
        if (item.isLocal) {
            model.musicInfo.musicPath = url
            backWithMusic()
            return
        }
        // The file goes to musicPath named after the URL's last segment plus ".mp3", so ".../abc"
        // becomes "abc.mp3". Progress callbacks run on the UI thread at most every 100 ms.
        fragment.checkPermissionWithAlert("您没有相关权限，无法使用音乐拍摄", success = {
            task = DownloadTask.Builder(url, com.draralio.common.utils.musicPath, url.split("/").last() + ".mp3")
                    .setMinIntervalMillisCallbackProcess(100)
                    .setAutoCallbackToUIThread(true)
                    .build()
            task?.enqueue(musicDownListener)
        }, permissions = *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
    }

    /**
     * One lazy listener serves every task this presenter starts, so total is replaced by each
     * infoReady.
     */
    private val musicDownListener by lazy {
        object : DownListener() {
            /**
             * Starting at 1 avoids dividing by zero if progress arrives before infoReady.
             */
            var total: Long = 1

            override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
                total = info.totalLength
            }

            override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
                // With 512000 of 1024000 bytes the percent is 50; an unknown length of 0 or less
                // leaves the view unchanged.
                if (total > 0) fragment.progressView.percent = (currentOffset * 100 / total).toInt()
            }

            override fun taskStart(task: DownloadTask) {
                fragment.progressDialog.show()
            }

            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
                // The dialog closes on every end cause, including a cancel.
                fragment.progressDialog.dismiss()
                when (cause) {
                    EndCause.COMPLETED -> {
                        this@SelectMusicPresenter.task = null
                        // The path of the downloaded file becomes the music path that
                        // backWithMusic sends on.
                        model.musicInfo.musicPath = task.file!!.absolutePath
                        backWithMusic()
                    }
                    EndCause.ERROR -> {
                        showToast("下载失败")
                        this@SelectMusicPresenter.task = null
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The recording and edit screens get the music back and this screen closes; from the home tab
     * a recording starts with it.
     */
    private fun backWithMusic() {
        when (model.from) {
            ArgumentValue.RECORD -> {
                // A copy is sent, so the receiver's value is not the one this model keeps writing
                // to.
                sendEvent(EventMessage(EventType.MUSIC_BACK_RECORD, model.musicInfo.copy()))
                fragment.activity?.finish()
            }
            ArgumentValue.EDIT -> {
                sendEvent(EventMessage(EventType.MUSIC_BACK_EDIT, model.musicInfo.copy()))
                fragment.activity?.finish()
            }
            else -> {
                // From home, the chosen track goes into a new draft along with the challenge, and
                // recording starts with it.
                val info = DraftInfo()
                info.musicInfo = model.musicInfo.copy()
                info.canChangeVolume = 0
                info.originalVolume = 0f
                info.challengeInfo = model.challengeInfoEntity
                startRecord(info)
            }
        }
    }

    //不选音乐直接拍摄
    fun jumpToRecordWithOutMusic() {
        stopMusic()
        // From record or edit the screen just closes, and the screen below keeps its music.
        if (model.from != ArgumentValue.MAIN) {
            // The recording or edit screen below keeps its music.
            fragment.activity?.finish()
            return
        }
        startRecord(DraftInfo().apply { challengeInfo = model.challengeInfoEntity })
    }

    private fun startRecord(info: DraftInfo) {
        // The checks run in order, and the first that fails stops the start: recording support,
        // login, an upload in progress, then permissions.
        if (AppConfig.initConfig.maxRecordSec < 0) {
            showToast("暂不支持拍摄")
            return
        }
        if (!AppConfig.isLogin) {
            // Login is not shown here; the event is posted for another receiver to handle.
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        if (UploadService.isUploading) {
            showToast("有视频正在上传，无法拍摄")
            return
        }
        fragment.checkPermissionWithAlert("主人您没有开启权限，无法使用拍摄功能\uD83D\uDE22", success = {
            ReportRest.instance.report(EventURL.UGC_PATH,
                    "action" to "inshot",
                    "referpage" to EventPage.SELECT_MUSIC_PAGE.value,
                    "draft" to info.isDraft,
                    "taskid" to info.draftID,
                    "audioid" to info.musicInfo.musicID)
            fragment.activity?.let { it.startActivity(Intent(it, RecordActivity::class.java).putExtra(ArgumentKey.DRAFT.value, info)) }
        }, permissions = *arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO))
    }

    //搜索
    fun startSearch() {
        stopMusic()
        model.isShowSearch = true
    }

    fun searchMusic(content: String, isNew: Boolean) {
        stopMusic()
        if (isNew) {
            // A new query empties the list and sets lastPage to 0 so requestSearch starts from the
            // first page; the notify removes old rows before results arrive.
            model.searchMusicEntity.data.items.clear()
            model.searchMusicEntity.data.lastPage = 0
            fragment.searchAdapter.notifyDataSetChanged()
        }
        model.requestSearch(content)
    }

    fun clearSearch() {
        stopMusic()
        // Unlike a new search, clearing also hides the search text view.
        model.searchMusicEntity.data.items.clear()
        model.searchMusicEntity.data.lastPage = 0
        fragment.searchAdapter.notifyDataSetChanged()
        fragment.searchText.visibility = View.GONE
    }

    fun stopSearch() {
        stopMusic()
        model.isShowSearch = false
    }

    //推荐音乐
    fun showUpload() {
        fragment.uploadMusicDialog.show()
    }

    fun dismissUpload() {
        fragment.uploadMusicDialog.dismiss()
    }

    fun uploadMusic() {
        // Both fields are trimmed first, so input made only of spaces counts as empty.
        val name = fragment.editMusicName.text.toString().trim()
        val url = fragment.editMusicUrl.text.toString().trim()
        if (name.isEmpty() || url.isEmpty()) {
            showToast("请填写音乐名称和链接")
            return
        }
        model.uploadMusic(name, url)
    }

    fun uploadOK() {
        // Closing the dialog is all that follows a finished upload here.
        dismissUpload()
    }

    //数据回调
    fun updateMusicList(start: Int, size: Int) {
        // Inserts are announced only while the hot page is bound, since the adapter then holds
        // that list; otherwise the rows show when showPage sets the list again.
        if (model.nowPage == 0) fragment.musicAdapter.notifyItemRangeInserted(start, size)
    }

    fun updateCollectList(start: Int, size: Int) {
        if (model.nowPage == 1) fragment.musicAdapter.notifyItemRangeInserted(start, size)
    }

    fun updateLocalMusic() {
        // A full refresh, since the local list is loaded whole rather than in pages.
        if (model.nowPage == 2) fragment.musicAdapter.notifyDataSetChanged()
    }

    fun updateLocalVideo() {
        isShowLocalVideo = true
        // A three-column grid replaces the music list, and the flag lets back and cancel restore
        // it.
        fragment.recycleView.layoutManager = GridLayoutManager(fragment.activity, 3)
        fragment.recycleView.adapter = fragment.localAdapter
        fragment.localAdapter.setNewData(model.localVideoList)
        // An empty video list shows the empty-state text instead of a blank grid.
        fragment.nullText.visibility = if (model.localVideoList.isEmpty()) View.VISIBLE else View.GONE
        fragment.cancelImage.visibility = View.VISIBLE
        fragment.startRecordText.visibility = View.GONE
        fragment.startRecordImage.visibility = View.GONE
    }

    fun updateSearch(start: Int, size: Int) {
        // Search inserts are always announced, because the search adapter holds only the search
        // list.
        fragment.searchAdapter.notifyItemRangeInserted(start, size)
    }
}
