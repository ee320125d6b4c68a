/*
 * Gson model for a paged challenge list: data holds one page of Item rows and the total page
 * count, and page holds which page this is.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

/**
 * 用户中心  挑战列表
 */
class ChallengeListEntity : BaseEntity(){


    var data: Data = Data()

    var page = 1

    class Data:SuperEntity(){

        val items: MutableList<Item> = ArrayList()
        /**
         * 总页数
         */
        @SerializedName("last_pg")
        var lastPage = 0
    }

    //data里面的items数据
   data  class Item(
        /**
         * 挑战ID
         */
        @SerializedName("challenge_id")
        var challengeID: String = ""
    ): SuperEntity(){

        /**
         * 挑战类型
         */
        var type =0
        /**
         * 挑战标题
         */
        var title: String =""

        /**
         * 挑战描述
         */
        var desc: String = ""
        /**
         * 点赞总数
         */
        @SerializedName("like_num")
        var likeNum: Int = 0

        /**
         * 参与用户个数
         */
        @SerializedName("user_num")
        var userNum: Int = 0

        /**
         * 挑战创建时间
         */
        @SerializedName("create_time")
        var createTime: String = ""
        /**
         * Only challengeID is a constructor property, so the data-class equals, hashCode and copy
         * use the challenge ID alone and leave these body fields out.
         */
        var localType:Int =1
        var videoListEntity: VideoListEntity? = null
    }


}
