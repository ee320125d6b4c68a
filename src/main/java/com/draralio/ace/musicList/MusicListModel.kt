/*
 * Loads one genre's audio list page by page through GenreRest, appending each page to musicList
 * and reporting the new range to the presenter. requestMusicList does nothing until genre is set,
 * skips calls while a request is running, and stops once the server reports the last page. The
 * last loaded audioID is sent as the cursor for the next page. collectMusic sends a collect or
 * uncollect call for the item at a position and passes the presenter an entity with the matching
 * isCollect flag.
 */
package com.draralio.ace.musicList

import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.AudioEntity
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.MusicGenreEntity
import com.draralio.net.rest.GenreRest
import com.draralio.net.rest.UserRest

class MusicListModel(val presenter: MusicListPresenter) : BaseEntity() {

    var genre: MusicGenreEntity? = null

    /**
     * Cleared in both callbacks, so a failed page can be requested again.
     */
    private var isRequest: Boolean = false
    var lastPage: Int = 0

    /** Data **/
    private var lastAudioID: String = "0"
    var musicList: MutableList<AudioEntity> = mutableListOf()
    var nowPlayPosition = -1

    var from:ArgumentValue = ArgumentValue.MAIN
    var draftID = ""

    var challengeInfoEntity = ChallengeInfoEntity()

    val musicInfo:MusicInfo by lazy {
        MusicInfo()
    }

    fun requestMusicList() {
        genre?.let {
            // lastPage == 1 means the final page has already been loaded
            if (isRequest || lastPage == 1) return
            isRequest = true
            presenter.requestNow()
            GenreRest.instance.getGenreMusicList(hashMapOf("genre_id" to it.genreID, "last_audio_id" to lastAudioID),
                    {
                        it.data.items?.let {
                            if (it.isNotEmpty()) {
                                // Both branches equal the size before adding; with 20 items
                                // loaded, start is 20 and notifyData gets (20, 20 + page size).
                                val start = if (musicList.isEmpty()) 0 else musicList.lastIndex + 1
                                musicList.addAll(it)
                                presenter.notifyData(start, musicList.size)
                                // The cursor moves only when a page brought items, so an empty
                                // page repeats the same cursor.
                                lastAudioID = musicList.last().audioID
                            }
                        }
                        // Set even when items is null, so an empty final page still ends paging.
                        lastPage = it.data.lastPage
                        if (lastPage == 1) {
                            presenter.hasNoMore()
                        }
                        isRequest = false
                    },
                    {
                        presenter.netError()
                        presenter.showToast(it)
                        isRequest = false
                    })
        }
    }

    fun collectMusic(position: Int, type: Int) {
        musicList?.let {
            // An empty list returns without any network call.
            if(it.isEmpty()) return
            UserRest.instance.collectMusic(mutableMapOf("object_id" to it[position].audioID, "type" to type.toString()),
                    { _ ->
                        if (type == 1) {
                            presenter.showToast("收藏成功")
                            val entity = it[position].copy()
                            entity.isCollect = 1
                            presenter.notifyCollectList(entity)
                        } else {
                            presenter.showToast("取消收藏")
                            val entity = it[position].copy()
                            entity.isCollect = 0
                            presenter.notifyCollectList(entity)
                        }
                    },
                    {
                        presenter.showToast(it)
                    })
        }
    }
}
