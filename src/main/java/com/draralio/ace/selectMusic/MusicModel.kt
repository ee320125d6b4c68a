/*
 * Holds the data behind the music picker: paged remote lists of popular, favorited and searched
 * songs, plus audio and videos found on the device, and reports each change to the presenter. Each
 * remote list loads its next page by sending the last loaded item's audioID as a cursor, appends
 * the results and tells the presenter which range was inserted. Paging stops once lastPage is 1,
 * and a per-list flag blocks overlapping requests. Favoriting acts on whichever list is on screen
 * and keeps the favorites list in step. Local lists are refilled on a background thread and
 * announced on the UI thread.
 */
package com.draralio.ace.selectMusic

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.buildVideo.record.RecordModel
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.getLocalAudio
import com.draralio.ace.utils.getLocalVideo
import com.draralio.common.AppConfig
import com.draralio.net.entity.AudioEntity
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.MusicGenreListEntity
import com.draralio.net.entity.MusicListEntity
import com.draralio.net.rest.GenreRest
import com.draralio.net.rest.MusicRest
import com.draralio.net.rest.UserRest
import java.util.UUID
import kotlin.properties.Delegates
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MusicModel(private val presenter: SelectMusicPresenter, updateHead: ((head: MusicGenreListEntity) -> Unit)? = null) : BaseModel() {
    /**
     * The header callback runs only when the newly assigned entity is not equal to the previous
     * one, so re-assigning equal genre data causes no redraw.
     */
    var genreListEntity: MusicGenreListEntity by Delegates.observable(MusicGenreListEntity()) { _, old, new ->
        if (old != new) {
            updateHead?.invoke(genreListEntity)
        }
    }
    var nowPage = 1
    val hotMusicEntity: MusicListEntity by lazy { MusicListEntity() }
    val collectMusicEntity: MusicListEntity by lazy { MusicListEntity() }
    val searchMusicEntity: MusicListEntity by lazy { MusicListEntity() }
    val localMusicList: MutableList<AudioEntity> = arrayListOf()
    val localVideoList: MutableList<VideoInfo> = arrayListOf()
    var nowPlayPosition = -1
    var musicInfo: MusicInfo = MusicInfo()
    var from: ArgumentValue = ArgumentValue.MAIN
    var draftID: String = ""
        get() = UUID.randomUUID().toString()
    var categoryID: String = ""
    var challengeInfoEntity = ChallengeInfoEntity()
    private var isRequesting = false
    private var isCollectRequesting = false
    private var isSearch = false
    private var lastContent = ""
    var isShowSearch = false   //现在是否在搜索

    fun requestHead() {
        GenreRest.instance.getMusicGenreList({ genreListEntity = it }, { presenter.showToast(it) })
    }

    //热门音乐
    fun requestMusic() {
        // A lastPage of 1 from the server marks the last page, so further scrolling sends no
        // request.
        if (hotMusicEntity.data.lastPage == 1) {
            return
        }
        if (!isRequesting) {
            isRequesting = true
            val lastid = if (hotMusicEntity.data.items != null && hotMusicEntity.data.items!!.isNotEmpty())
                hotMusicEntity.data.items!!.last().audioID else "0"
            // The cursor is "0" when nothing is loaded yet; e.g. with 10 items the request
            // continues after the 10th item's audioID.
            MusicRest.instance.getMusicList(mutableMapOf("last_audio_id" to lastid), { entity ->
                entity.data.items?.let {
                    if (it.isNotEmpty()) {
                        hotMusicEntity.data.lastPage = entity.data.lastPage
                        var startPosition = hotMusicEntity.data.items.size
                        // With items already loaded, the insert starts at the old size; e.g. 10
                        // loaded plus 20 new gives updateMusicList(10, 20), but an empty list
                        // reports position 1 instead of 0.
                        if (startPosition == 0) startPosition = 1
                        hotMusicEntity.data.items.addAll(it)
                        presenter.updateMusicList(startPosition, it.size)
                        hotMusicEntity.data.lastPage = entity.data.lastPage
                    }
                }
                // The flag is cleared on success and on failure, so a failed page can be retried;
                // an empty page leaves lastPage unchanged.
                isRequesting = false
            }, {
                presenter.showToast(it)
                isRequesting = false
            })
        }
    }

    //本人收藏
    fun getCollectMusic() {
        if (collectMusicEntity.data.lastPage == 1) {
            return
        }

        if (isCollectRequesting) {
            return
        }

        isCollectRequesting = true
        val lastid = if (collectMusicEntity.data.items != null && collectMusicEntity.data.items!!.isNotEmpty())
            collectMusicEntity.data.items!!.last().audioID else "0"
        // Works like requestMusic but also sends the signed-in user's ID, and a failure only
        // clears the flag without a toast.
        UserRest.instance.getCollectMusic(mutableMapOf("last_object_id" to lastid, "user_id" to AppConfig.userEntity.userID), { entity ->
            entity.data.items?.let {
                if (it.isNotEmpty()) {
                    collectMusicEntity.data.lastPage = entity.data.lastPage
                    var startPosition = collectMusicEntity.data.items.size
                    if (startPosition == 0) startPosition = 1
                    collectMusicEntity.data.items.addAll(it)
                    presenter.updateCollectList(startPosition, it.size)
                    collectMusicEntity.data.lastPage = entity.data.lastPage
                }
            }
            isCollectRequesting = false
        }, {
            isCollectRequesting = false
        })
    }

    //page 0 热门 1 收藏
    fun collectMusic(page: Int, position: Int, type: Int) {
        // Only page 0 (popular) and 1 (favorites) are accepted; position must be a valid index in
        // the list chosen below.
        if (page > 1 || page < 0) return
        var entity = if (page == 0) hotMusicEntity else collectMusicEntity
        var list = entity.data.items!!
        // While search is shown, the search results are used whatever the page.
        if (isShowSearch) list = searchMusicEntity.data.items!!
        if (list.isNotEmpty()) {
            UserRest.instance.collectMusic(mutableMapOf("object_id" to list[position].audioID, "type" to type.toString()), {
                if (type == 1) {
                    presenter.showToast("收藏成功")
                    // A newly favorited song goes to the front of the favorites list, unless that
                    // list already contains it.
                    if (!collectMusicEntity.data.items.contains(list[position])) {
                        collectMusicEntity.data.items.addFirst(list[position])
                    }
                } else {
                    presenter.showToast("取消收藏")
                    // Unfavoriting from the favorites tab clears the flag on the same song in the
                    // popular list; in every other case the song is removed from the favorites
                    // list.
                    if (page == 1 && !isShowSearch) {
                        val index = hotMusicEntity.data.items.indexOf(list[position])
                        if (index >= 0) {
                            val item = hotMusicEntity.data.items[index]
                            item.isCollect = 0
                        }
                    } else {
                        collectMusicEntity.data.items.remove(list[position])
                    }
                }
            }, { presenter.showToast(it) })
        }
    }

    //本地音乐
    fun getLocalMusic() {
        doAsync {
            // The list is emptied first; if the fragment has no activity, it stays empty and the
            // presenter is not notified.
            localMusicList.clear()
            presenter.fragment.activity?.apply {
                localMusicList.addAll(this.getLocalAudio())
                uiThread { presenter.updateLocalMusic() }
            }
        }
    }

    //获取本地视频
    fun requestLocalVideo() {
        doAsync {
            localVideoList.clear()
            presenter.fragment.activity?.apply {
                // Only videos at least RecordModel.videoCanPushTime long are kept; a null result
                // counts as no videos.
                localVideoList.addAll(getLocalVideo().orEmpty().filter { it.videoTime >= RecordModel.videoCanPushTime })
                uiThread { presenter.updateLocalVideo() }
            }
        }
    }

    //搜索
    fun requestSearch(content:String = lastContent) {
        if (searchMusicEntity.data.lastPage == 1) {
            return
        }
        if (content.isEmpty()) return
        if (!isSearch) {
            lastContent = content
            isSearch = true
            val lastid = if (searchMusicEntity.data.items != null && searchMusicEntity.data.items!!.isNotEmpty())
                searchMusicEntity.data.items!!.last().audioID else "0"
            MusicRest.instance.getSearchList(mutableMapOf("last_audio_id" to lastid, "title" to content), { entity ->
                entity.data.items?.let {
                    if (it.isNotEmpty()) {
                        searchMusicEntity.data.lastPage = entity.data.lastPage
                        // Unlike the other lists, an empty search list reports position 0 as is.
                        var startPosition = searchMusicEntity.data.items.size
                        searchMusicEntity.data.items.addAll(it)
                        presenter.updateSearch(startPosition, it.size)
                        searchMusicEntity.data.lastPage = entity.data.lastPage
                    }
                }

                isSearch = false
            }, {
                presenter.showToast(it)
                isSearch = false
            })
        }
    }

    //推荐音乐
    fun uploadMusic(name: String, url: String) {
        // Sends the song's name and link; on success the presenter shows a toast and then uploadOK
        // is called.
        MusicRest.instance.uploadMusic(mutableMapOf("title" to name, "link" to url), {
            presenter.showToast("推荐成功")
            presenter.uploadOK()
        }, { presenter.showToast(it) })
    }
}
