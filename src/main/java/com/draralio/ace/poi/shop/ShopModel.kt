/*
 * Loads and holds the data behind a shop's video screen, and hands every result to ShopPresenter
 * instead of returning it. requestVideoList pages videos into videoList. Setting nowPlayPosition
 * picks nowPlayItem. requestVideoURL and getShareInfo compare replies against nowPlayItem and drop
 * those for a video the user has already left. getShopInfo and getDianping do nothing until item
 * is set, and they fill poiItem and dianPingID.
 */
package com.draralio.ace.poi.shop

import android.content.Context
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.NetPath
import com.draralio.ace.widget.LoadingState
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.DianPingEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.UserRest
import com.draralio.net.rest.VideoRest
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

class ShopModel(private val presenter: ShopPresenter):BaseModel() {
    var videoList = VideoListEntity()
    private var isLoading = false  //列表数据是否正在请求
    var item: VideoListEntity.Item? = null
    /**
     * Runs after each assignment but acts only on a change. nowPlayItem is updated only for an
     * in-range index, so -1 or a stale index keeps the previous item. The presenter is always told
     * the new and old positions.
     */
    var nowPlayPosition: Int by Delegates.observable(-1) { property, oldValue, newValue ->
        if (newValue != oldValue){
            if (newValue != -1 && newValue < videoList.data.items.size){
                nowPlayItem = videoList.data.items[newValue]
            }
            presenter.playNowViewHolder(newValue, oldValue)
        }
    }
    var nowPlayItem: VideoListEntity.Item? = null
    var poiItem: PoiItem? = null
    var dianPingID = ""  //大众点评数据的id

    //请求视频列表数据
    fun requestVideoList(regionID: String){
        // A lastPage of 1 is taken to mean the server has no further pages, so no request is sent.
        if (videoList.data.lastPage == 1){
            presenter.setLoadingState(LoadingState.HAS_NO_MORE)
            return
        }
        // Blocks overlapping page requests. Both the success and error callbacks clear the flag.
        if (!isLoading) {
            isLoading = true
            presenter.setLoadingState(LoadingState.LOADING)
            CommonRest.instance.apply {
                val url = NetPath.POI_VIDEO_LIST.value
                val map = mutableMapOf("pg" to videoList.page.toString(),
                        "order" to "1", "region_id" to regionID, "sz" to "12")
                getData<VideoListEntity>(url, map, success = { entity ->
                    val dataList = entity.data.items
                    if (!dataList.isNullOrEmpty()) {
                        //请求到数据，页数+1
                        val currentItems = videoList.data.items
                        // The page counter advances only when items arrived. With 12 items held
                        // and 12 received, positionStart is 12, so the presenter is given the
                        // inserted range 12 to 23.
                        videoList.data.lastPage = entity.data.lastPage
                        videoList.page++
                        val positionStart = currentItems.size
                        currentItems.addAll(dataList)
                        presenter.updateVideoList(positionStart, dataList.size)
                    }
                    if (entity.data.lastPage == 1){
                        presenter.setLoadingState(LoadingState.HAS_NO_MORE)
                    }
                    isLoading = false
                }, error = {
                    isLoading = false
                    presenter.setLoadingState(LoadingState.LOAD_ERROR)
                })
            }
        }
    }

    //获取视频播放地址
    fun requestVideoURL(videoID: String = "", isLooping: Boolean = true){
        // Requests are made only for the current item. The reply is checked again because playback
        // may have moved on by then.
        if (videoID != nowPlayItem?.videoID){
            return
        }
        VideoRest.instance.getVideoURL(mutableMapOf("video_id" to videoID), success = { entity ->
            entity.videoID = videoID
            if (nowPlayItem?.videoID == videoID){
                //到时间回调时，可能已经滑到了新视频，所以需要对比videoID是否一致
                val url = entity.getUrl()
                // An empty address is reported to the user as a deleted video, and nothing is
                // played.
                if (url.isEmpty()){
                    presenter.showToast("视频已删除")
                    return@getVideoURL
                }
                // The address is kept on the item for playback and download.
                nowPlayItem?.playUrl= url
                nowPlayItem?.downloadUrl = url
                presenter.play(url, isLooping, nowPlayItem?.taskID)
            }
        }, {
            if (nowPlayItem?.videoID == videoID){
                presenter.showToast("视频加载失败")
            }
        })
    }

    fun getShopInfo(context: Context){
        item?.let {
            val poiID = it.regionID
            val poiSearch = PoiSearch(context, null)
            poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiItemSearched(poi: PoiItem?, rCode: Int) {
                    // Only a reply with code 1000 and a non-null item is stored. Any other result
                    // is ignored without feedback.
                    if (rCode == 1000 && poi != null){
                        poiItem = poi
                        presenter.updateShopInfo(poi)
                    }
                }
                override fun onPoiSearched(result: PoiResult?, rCode: Int) {}
            })
            // The asynchronous lookup uses item.regionID as the POI id. The result arrives through
            // the listener above.
            poiSearch.searchPOIIdAsyn(poiID)
        }
    }

    fun getDianping(){
        item?.let {
            CommonRest.instance.apply {
                val url = NetPath.POI_DIANPING.value
                val map = mutableMapOf("region_id" to it.regionID)
                // Inside the callback, `it` is the response, not item. No error handler is given,
                // so failures leave dianPingID unchanged.
                getData<DianPingEntity>(url, map, success = {
                    dianPingID = it.data.link
                    if (dianPingID.isNotEmpty()){
                        presenter.setDianping()
                    }
                })
            }
        }
    }

    //点赞
    fun likeVideo(video: VideoListEntity.Item, type: Int){
        val map = mutableMapOf("object_id" to video.videoID, "type" to type.toString())
        // On success, an event tagged with presenter.TAG is posted on EventBus. A type of 1 also
        // reports a like badge. Errors are ignored.
        UserRest.instance.likeVideo(map, success = {
            EventBus.getDefault().post(EventMessage(EventType.LIKE_VIDEO, video, presenter.TAG))
            if (type == 1){
                //成功点赞时上报徽章信息
                reportBadge(BadgeAction.LIKE.id, video.videoID)
            }
        }, error = {})
    }

    //获取视频的分享信息
    fun getShareInfo(videoID: String, cover: String){
        VideoRest.instance.getShareInfo(mutableMapOf("video_id" to videoID), success = {
            if (videoID == nowPlayItem?.videoID){
                nowPlayItem?.shareInfo = it.data
                presenter.shareTo(it.data, cover)
            }
        })
    }
}
