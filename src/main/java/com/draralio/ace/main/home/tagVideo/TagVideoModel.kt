/*
 * Pages a video list from one of three sources (a tag title, a "think" type, or a challenge id)
 * into one shared videoList and reports each step to the presenter. Each request method resets
 * paging on refresh, reports hasNoMore when lastPage equals 1, and otherwise sets isLoading, calls
 * requestNow and sends the page and page size. On success, a non-empty page advances the page
 * counter. A refresh or an empty local list then stores the items and calls setVideoList, and any
 * other case goes to updateList. All three methods share isLoading and videoList, so only one
 * request of any kind runs at a time.
 */
package com.draralio.ace.main.home.tagVideo

import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.NetPath
import com.draralio.common.entity.ThinkEntity
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.VideoRest

class TagVideoModel(private val presenter: TagVideoPresenter): BaseModel(){
    var tagInfo: VideoListEntity.TagInfo? = null
    var videoList = VideoListEntity()
    var challengeInfo: ChallengeListEntity.Item? = null
    var thinkItem: ThinkEntity.Item = ThinkEntity.Item()

    /**
     * Set before each request and cleared in both callbacks; while it is true, a refresh neither
     * resets paging nor starts a request.
     */
    private var isLoading = false

    fun requestTagVideo(isRefresh: Boolean = false) {
        tagInfo?.let { tagInfo->
            if (isRefresh && !isLoading) {
                // lastPage goes back to 0 so the end check below cannot stop the refresh, and
                // paging restarts at page 1.
                videoList.data.lastPage = 0
                videoList.page = 1
            }

            // A lastPage of 1, copied from an earlier response, is treated as the end of the list.
            if (videoList.data.lastPage == 1) {
                presenter.hasNoMore()

            } else if (!isLoading) {
                isLoading = true
                val param = mutableMapOf<String, String>(
                        "tag_title" to tagInfo.title,
                        "pg" to videoList.page.toString(),
                        "order" to "2",
                        "sz" to "12")
                presenter.requestNow()
                VideoRest.instance.getTagVideo(param, { it ->
                    isLoading = false
                    // This path copies lastPage even when the page is empty; the other two methods
                    // copy it only for a non-empty page.
                    videoList.data.lastPage = it.data.lastPage
                    var hasMore = false
                    val items = it.data.items
                    if(!items.isNullOrEmpty()) {
                        hasMore = true
                        videoList.page++
                        if (isRefresh)
                            // Clearing before the size is read makes size 0, so a refresh replaces
                            // the list instead of appending to it.
                            videoList.data.items.clear()

                        val size = videoList.data.items.size
                        if(isRefresh || size == 0) {
                            videoList.data.items.addAll(items)
                            presenter.setVideoList()

                        } else {
                            // For example, with 12 items held and 12 new ones, this calls
                            // updateList(12, 12, items); the model does not add these items to its
                            // own list here.
                            presenter.updateList(size, items.size, items)
                        }
                    }
                    // A null or empty page reports hasNoMore even when lastPage is not 1.
                    if(!hasMore) presenter.hasNoMore()

                }, {
                    // The page counter was not advanced, so a later call retries the same page.
                    isLoading = false
                    presenter.netError()
                })
            }
        }
    }

    /**
     * Same paging as requestTagVideo, but keyed by type and a caller-chosen order, and it needs no
     * tagInfo.
     */
    fun getThinkVideo(type: Int, order: Int = 2, isRefresh: Boolean = false) {
        if (isRefresh && !isLoading) {
            videoList.data.lastPage = 0
            videoList.page = 1
        }
        if (videoList.data.lastPage == 1) {
            presenter.hasNoMore()

        } else if (!isLoading) {
            isLoading = true
            presenter.requestNow()
            val param = mutableMapOf<String, String>(
                    "type" to type.toString(),
                    "order" to order.toString(),
                    "pg" to videoList.page.toString(),
                    "sz" to "12")
            // Here lastPage is only updated when the page has items, so an empty page leaves the
            // end check unchanged.
            CommonRest.instance.getData<VideoListEntity>(NetPath.THINK_VIDEO_LIST.value, param, success = {
                val items = it.data.items
                var hasMore = false
                if(!items.isNullOrEmpty()) {
                    hasMore = true
                    videoList.data.lastPage = it.data.lastPage
                    videoList.page++
                    if (isRefresh)
                        videoList.data.items.clear()

                    val size = videoList.data.items.size
                    if(isRefresh || size == 0) {
                        videoList.data.items.addAll(items)
                        presenter.setVideoList()

                    } else {
                        presenter.updateList(size, items.size, items)
                    }
                }
                if (!hasMore) presenter.hasNoMore()
                isLoading = false

            }, error = {
                presenter.netError()
                isLoading = false
            })
        }

    }

    fun getChallengeVideo(isRefresh: Boolean) {
        if (isRefresh && !isLoading) {
            videoList.data.lastPage = 0
            videoList.page = 1
        }

        if (videoList.data.lastPage == 1) {
            presenter.hasNoMore()

        } else {
            // A missing challenge or id becomes an empty string, and then no request is sent and
            // the presenter gets no callback at all.
            val challengeId = challengeInfo?.challengeID ?: ""
            if (!isLoading && challengeId.isNotEmpty()) {
                isLoading = true
                presenter.requestNow()

                // Challenge pages ask for 6 items, not the 12 used by the other two methods.
                val param = mutableMapOf<String, String>(
                        "challenge_id" to challengeId,
                        "order" to "2",
                        "pg" to videoList.page.toString(),
                        "sz" to "6")
                CommonRest.instance.getData<VideoListEntity>(NetPath.CHALLENGE_VIDEO_LIST.value, param, success = {
                    val items = it.data.items
                    var hasMore = false
                    if(!items.isNullOrEmpty()) {
                        hasMore = true
                        videoList.data.lastPage = it.data.lastPage
                        videoList.page++
                        if (isRefresh)
                            videoList.data.items.clear()

                        val size = videoList.data.items.size
                        if(isRefresh || size == 0) {
                            videoList.data.items.addAll(items)
                            presenter.setVideoList()

                        } else {
                            presenter.updateList(size, items.size, items)
                        }
                    }
                    if (!hasMore) presenter.hasNoMore()
                    isLoading = false

                }, error = {
                    presenter.netError()
                    isLoading = false
                })
            }
        }
    }
}
