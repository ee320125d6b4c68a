/*
 * Gson model for one comment: its user, content, time, like and reply counts. Its identity is
 * UserID plus commentID.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.SuperEntity

 open class CommentItemEntity : SuperEntity() {



    /**
     * 用户id
     */
    @SerializedName("user_id")
    var UserID: String = ""
    /**
     * 用户昵称
     */
    var nickname: String = ""

    var avatar: String = ""
    /**
     * 回复ID
     */
    @SerializedName("group_id")
    var groupID: Int = 0
    /**
     * 评论id
     */
    @SerializedName("comment_id")
    var commentID: String = ""
    /**
     * 评论内容
     */
    var content: String = ""
    /**
     * 评论内容类型
     */
    @SerializedName("content_type")
    var contentType: Int = 1
    /**
     * 评论内容time
     */
    @SerializedName("create_time")
    var createTime: String = ""
    /**
     * 点赞总数
     */
    @SerializedName("like_num")
    var likeNum: Int = 0
    /**
     * 评论回复总数
     */
    @SerializedName("reply_num")
    var replyNum: Int = 0

    /**
     * 用户是否已点赞
     */
    @SerializedName("is_like")
    var isLike: Int = 0



    /**
     * Two CommentItemEntity objects, subclasses included, are equal when UserID and commentID both
     * match. Other fields such as content or likeNum are ignored, so list contains and remove
     * match on these two keys only.
     */
    override fun equals(other: Any?): Boolean {
        if (other is CommentItemEntity){
            return other.UserID == UserID && other.commentID == commentID
        }
        return super.equals(other)
    }

    /**
     * Combines the same two fields that equals compares, so equal comments always share a hash
     * code.
     */
    override fun hashCode(): Int {
        return UserID.hashCode() * 31 + commentID.hashCode()
    }
}
