package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import java.util.LinkedList

/**
 * One page of a video's comments (comment/commentlist). Data also travels alone in the
 * COMMENT_NUM event to carry a video's new comment count.
 */
class CommentListEntity : BaseEntity() {

    var data: Data = Data()

    /**
     * 1 on the last page
     */
    @SerializedName("last_pg")
    var lastPage: Int = 0

    class Data {
        var comments: LinkedList<CommentEntity> = LinkedList()

        @SerializedName("comment_num")
        var commentNum: Int = 0

        @SerializedName("video_id")
        var videoID: String = ""
    }
}
