/*
 * Keeps the comment state for one video and sends list, send, like and reply requests through
 * CommentRest, passing results to CommentPresenter. Top-level comments page by a page counter plus
 * the id of the last loaded comment, while replies page per parent comment through replyMap. The
 * isLoading, isLoadingReply and isSending flags drop new calls while a request is in flight, and
 * each is cleared in both the success and the failure callback. videoID must be set first, since
 * list and reply requests return at once while it is empty.
 */
package com.draralio.ace.comment

import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.entity.ThinkEntity
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.CommentReplyListEntity
import com.draralio.net.report.EventPage
import com.draralio.net.rest.CommentRest

class CommentModel(private val presenter: CommentPresenter) : BaseModel() {
    /**
     * A pinned comment that is placed at the head of the list on the first page and filtered out
     * of every page fetched afterwards.
     */
    var firstItem: CommentEntity? = null
    var videoID = ""
    var userID = ""
    var commentText: String = ""
    /**
     * Collects every loaded comment, and a lastPage of 1 means the server has nothing more to
     * send.
     */
    var commentEntity = CommentListEntity()
    var pageFrom = EventPage.HOME_PAGE.value
    var currentPg = 1
    var isLoading = false
    private var isLoadingReply = false
    var isSending = false
    var position = -1
    var commentData = ThinkEntity.Item()
    /**
     * Keyed by parent commentID, it holds the latest reply response for that comment, including
     * its lastPage and currentPg.
     */
    var replyMap = HashMap<String, CommentReplyListEntity>()

    fun requestCommentList() {
        if (isLoading || videoID.isEmpty()) return
        if (commentEntity.lastPage == 1) {
            presenter.hasNoMore()
            return
        }
        isLoading = true
        // The cursor is the commentID of the last loaded comment, or "0" when nothing has loaded
        // yet.
        val id = commentEntity.data.comments?.takeIf {
            it.isNotEmpty()
        }?.last()?.commentID ?: "0"
        val map = mutableMapOf("video_id" to videoID, "last_comment_id" to id, "pg" to currentPg.toString())

        CommentRest.instance.getCommentList(map, {
            val comments = it.data.comments
            if (!comments.isNullOrEmpty()) {
                // the pinned first item is already in the list, so drop it from the new page
                val newData: Collection<CommentEntity> = firstItem?.let { firstComent ->
                    comments.filter { it.commentID != firstComent.commentID }
                } ?: comments
                if (it.lastPage == 1) presenter.hasNoMore()
                // start is the list size before appending; e.g. an empty list with firstItem set
                // and 9 new comments gives updateCommentList(0, 10).
                val start = commentEntity.data.comments.size
                if (start == 0 && firstItem != null) {
                    commentEntity.data.comments.add(firstItem!!)
                }
                commentEntity.data.comments.addAll(newData)
                commentEntity.data.commentNum = it.data.commentNum
                presenter.updateCommentList(start, commentEntity.data.comments.size - start)
                // The page advances only when comments arrived, but lastPage is stored either way,
                // so an empty final page still stops the next call.
                currentPg++
            }
            commentEntity.lastPage = it.lastPage
            isLoading = false
        }, {
            isLoading = false
            presenter.showToast(it)
        })
    }

    fun sendComment(content: String, commentID: String = "0", position: Int = -1, groupID: Int = 0) {
        if(isSending) return
        // commentID "0" marks a top-level comment (type "1"), and any other value marks a reply to
        // that comment (type "2").
        val type = if (commentID == "0") "1" else "2"
        val map = mutableMapOf(
                "video_id" to videoID, "content" to content,
                "content_type" to "1", "comment_id" to commentID,
                "type" to type, "group_id" to groupID.toString()
        )
        isSending = true
        CommentRest.instance.sendComment(map, {
            val entity = it.data
            entity?.let {
                // A negative position means a top-level comment, which is prepended and counted;
                // otherwise the reply is wrapped alone in a new list for the item at position.
                if (position < 0) {
                    commentEntity.data.comments.addFirst(it)
                    commentEntity.data.commentNum++
                    presenter.updateListInsert(0)
                } else {
                    val replyEntity = CommentReplyListEntity()
                    replyEntity.data.reply.addFirst(entity)
                    presenter.addReplyFirst(replyEntity, position)
                }
                presenter.showToast("评论成功")
            }
            isSending = false
            // The badge is reported on every successful response, even when data is null.
            reportBadge(BadgeAction.COMM.id, videoID)
        }, {
            isSending = false
            presenter.showToast(it)
        })
    }

    fun likeComment(commentID: String) {
        val map = mutableMapOf(
                "video_id" to videoID, "comment_id" to commentID
        )
        // Success is ignored, so only failures reach the user.
        CommentRest.instance.likeComment(map, {}, {
            presenter.showToast(it)
        })
    }

    fun requestReplyList(data: CommentEntity, position: Int) {
        if (isLoadingReply || videoID.isEmpty()) return
        // The reply cursor falls back to an empty string, unlike the "0" used for the comment
        // list.
        val id = data.reply?.takeIf { it.isNotEmpty() }?.last()?.commentID ?: ""
        val reply = replyMap[data.commentID]
        var lastPage = reply?.lastPage ?: 0
        // This local counter shadows the field and is incremented before the request, so the first
        // reply request for a comment asks for pg 2 (no entry gives 1, then 2).
        var currentPg = reply?.currentPg ?: 1
        if (lastPage == 1)     return
         currentPg++
        isLoadingReply = true
        val map = mutableMapOf("video_id" to videoID,
                "last_comment_id" to id,
                "comment_id" to data.commentID,
                "pg" to currentPg.toString())
        CommentRest.instance.getReplyList(map, {
            replyMap[data.commentID] = it
            // Stamping the requested page onto the stored response makes the next call ask for the
            // following page.
            it.currentPg = currentPg
            presenter.addReply(it, position)
            isLoadingReply = false
        }, {
            isLoadingReply = false
            presenter.showToast(it)
        })
    }


}
