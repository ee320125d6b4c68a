/*
 * Loads the videos for the selected tag one page of 12 at a time and passes each result to the
 * presenter. requestTagVideo does nothing until tagInfo is set. tagVideoList holds the items
 * fetched so far and the next page number. A loading flag and a request counter stop overlapping
 * responses from mixing.
 */
package com.draralio.ace.main.discover

import com.draralio.ace.base.BaseModel
import com.draralio.net.entity.TagEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.VideoRest

class TagVideoModel(val presenter: DiscoverPresenter): BaseModel() {

    private var isTagLoading = false
    private var tagRequestSeq = 0
    var tagInfo: TagEntity? = null
    var tagVideoList: VideoListEntity = VideoListEntity()
    fun requestTagVideo(isRefresh: Boolean = false) {
        tagInfo?.let { tagInfo ->
            if (isRefresh) {
                // A refresh restarts at page 1 and clears the end marker so the stop check below
                // passes.
                tagVideoList.data.lastPage = 0
                tagVideoList.page = 1
            }
            // A lastPage of 1, copied from the last response, stops paging until a refresh.
            if (tagVideoList.data.lastPage == 1) return
            // Only one plain page load runs at a time. A refresh may start even while another
            // request is in flight.
            if (isTagLoading && !isRefresh) return
            isTagLoading = true
            // Each request takes a new number. Both callbacks ignore a response whose number is no
            // longer the latest.
            val requestSeq = ++tagRequestSeq

            val param = mutableMapOf(
                    "tag_title" to tagInfo.tagName,
                    "pg" to tagVideoList.page.toString(),
                    "order" to "2",
                    "sz" to "12")
            VideoRest.instance.getTagVideo(param, { tagEntity ->
                if (requestSeq != tagRequestSeq) return@getTagVideo
                isTagLoading = false
                tagVideoList.data.lastPage = tagEntity.data.lastPage
                tagEntity.data.items?.let {
                    if (!it.isEmpty()) {
                        tagVideoList.page++
                        tagVideoList.data.total = tagEntity.data.total
                        if (isRefresh) {
                            tagVideoList.data.items.clear()
                        }
                        // startPos is the item count before appending. For example, after one page
                        // it is 12, so a second page is reported as new items starting at index
                        // 12.
                        val startPos = tagVideoList.data.items.size
                        tagVideoList.data.items.addAll(it)

                        // A refresh or a first page replaces the presenter's list. Later pages are
                        // reported as an appended range.
                        if (!isRefresh && startPos != 0) {
                            presenter.updateItemList(tagInfo.tagID, startPos, tagEntity)
                        } else {
                            presenter.setItemList(tagInfo.tagID, tagVideoList)
                        }
                    }
                }
            }, {
                if (requestSeq == tagRequestSeq) isTagLoading = false
            })
        }

    }

}
