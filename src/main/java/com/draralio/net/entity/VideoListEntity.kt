/*
 * Models a paged video-list response and the video Item that other responses reuse. Data holds
 * page bounds, a total, hint words and a LinkedList of Item objects. copyInstance and Data.copy
 * build a new container over the same Item objects, so a change to an item shows through both the
 * source and the copy. Items compare and hash by videoID alone, so lists and sets treat two items
 * with one ID as the same video.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.ShareInfoEntity
import com.draralio.common.entity.SuperEntity
import com.draralio.common.entity.UserEntity
import java.util.LinkedList
import java.util.UUID

class VideoListEntity : BaseEntity(){
    var data = Data()
    /**
     * Starts at 1; copyInstance carries it into the copy.
     */
    var page = 1

    class Data : SuperEntity(){
        @SerializedName("last_pg")
        var lastPage: Int = 0
        var firstPage: Int = 0
        var total: Int = 0
        var items: LinkedList<Item> = LinkedList()
        @SerializedName("hintwords")
        var hintWords: MutableList<String> = ArrayList()

        /**
         * Builds a fresh Data with the three page counters and a new LinkedList holding the same
         * Item references; hintWords is not carried over and stays empty.
         */
        fun copy() : Data {
            val data = Data()
            data.lastPage = this.lastPage
            data.firstPage = this.firstPage
            data.total = this.total
            data.items.addAll(this.items)
            return data
        }
    }

    data class TagInfo(var title : String = ""): SuperEntity()

    /**
     * Open so other types can extend it; every constructor argument has a default, so an empty
     * item can be built with no arguments.
     */
    open class Item(@SerializedName("video_id") var videoID : String = "0", @SerializedName("user_id") var userID: String = "", @SerializedName("create_time") var createTime: Long = 0, var isDraft: Boolean = false, var isAudit: Boolean = false, var cover: String = "") : SuperEntity(){
        @SerializedName("audio_id")
        var audioID: String = ""
        @SerializedName("logid")
        var logID: String = "0"
        @SerializedName("count_info")
        var countInfo: CountInfoEntity = CountInfoEntity()
        var audio: AudioEntity? = null
        @SerializedName("challenge_id")
        var challengeID: String = ""
        @SerializedName("challenge_title")
        var challengeTitle: String = ""
        var challengeInfo: ChallengeInfoEntity = ChallengeInfoEntity()
        var region: String = ""
        @SerializedName("share_info")
        var shareInfo: ShareInfoEntity? = null
        var user: UserEntity? = null
        /**
         * A random UUID per instance unless a deserialized value replaces it; it is not derived
         * from videoID, so two items for one video get different values.
         */
        var taskID: String = UUID.randomUUID().toString()
        var isLike: Int = 0
        @SerializedName("dynamic_cover")
        var dynamicCover: String = ""
        var tags: List<String> = ArrayList()
        @SerializedName("tag_info")
        var tagInfos: List<TagInfo>? = null
        var width: Int = 0
        var height: Int = 0
        var isSelect: Boolean = false
        var gameInfoEntity : GameInfoEntity? = null //互动游戏信息
        var goodInfoEntity : GoodInfoEntity? = null  //商品信息
        @SerializedName("video_name")
        var videoName : String = ""
        @SerializedName("status_info")
        var statusInfo : StatusInfoEntity? = null

        var downloadUrl : String = ""
        var playUrl : String = ""
        var duration : String = ""

        //POI信息
        @SerializedName("region_id")
        var regionID : String = ""
        @SerializedName("region_title")
        var regionTitle : String = ""
        @SerializedName("region_category_id")
        var regionCategoryID : String = ""
        var lng : String = ""
        var lat : String = ""
        var distance: Int = -1

        /**
         * Only videoID is compared, so items differing in every other field are equal; hashCode
         * uses the same key to keep hash-based collections consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (other != null && other is Item){
                return videoID == other.videoID
            }
            return false
        }

        override fun hashCode(): Int {
            return videoID.hashCode()
        }
    }

    fun copyInstance(): VideoListEntity {
        val entity = VideoListEntity()
        entity.data = this.data.copy()
        entity.page = this.page
        return entity
    }


}
