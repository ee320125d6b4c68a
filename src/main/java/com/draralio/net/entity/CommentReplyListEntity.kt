/*
 * Gson model for a page of replies to a comment: data holds reply_num and the reply list, while
 * last_pg and currentPg sit at the top level.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import java.util.LinkedList

class CommentReplyListEntity : BaseEntity(){

    var data: Data = Data()

    /**
     * 评论总页数
     */
    @SerializedName("last_pg")
    var lastPage: Int = 0
    /**
     * 当前页数
     */
    var currentPg: Int = 1

    class Data {


        /**
         * 回复总数
         */
        @SerializedName("reply_num")
        var replyNum: Int = 0
        /**
         * 评论列表
         */
        var reply: LinkedList<CommentItemEntity> =LinkedList()
    }

}
