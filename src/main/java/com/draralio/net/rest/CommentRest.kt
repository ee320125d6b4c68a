/*
 * Covers the comment list, replies, posting and likes. Each method copies params into a new
 * mutable map, passes it to createSignParams, and hands that service call with both callbacks to
 * request.
 */
package com.draralio.net.rest

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.CommentBackEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.CommentReplyListEntity
import com.draralio.net.service.CommentService

/**
 * Comments of a video. Each call runs in the background and reports on the main thread.
 */
class CommentRest : AbstractRest() {

    /**
     * The Retrofit service is built from mRetrofit on first use, not when the object is made.
     */
    private val mService: CommentService by lazy {
        mRetrofit.create(CommentService::class.java)
    }

    /**
     * success and error default to null, so a caller may leave out either one.
     */
    fun getCommentList(params: Map<String, String>, success: ((CommentListEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.getCommentList(createSignParams(params.toMutableMap())) }, success, error)

    fun getReplyList(params: Map<String, String>, success: ((CommentReplyListEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.getReplyList(createSignParams(params.toMutableMap())) }, success, error)

    fun sendComment(params: Map<String, String>, success: ((CommentBackEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.sendComment(createSignParams(params.toMutableMap())) }, success, error)

    fun likeComment(params: Map<String, String>, success: ((BaseEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.likeComment(createSignParams(params.toMutableMap())) }, success, error)

    companion object {
        // One shared CommentRest is created on first access; lazy synchronizes that creation by
        // default.
        val instance by lazy { CommentRest() }
    }
}
