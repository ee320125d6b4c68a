/*
 * Retrofit calls for comment lists, reply lists, posting a comment and liking one, each taking its
 * parameters as a string map.
 */
package com.draralio.net.service

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.CommentBackEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.CommentReplyListEntity
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface CommentService {

    @GET("comment/commentlist")
    fun getCommentList(@QueryMap parmas: Map<String, String>): Call<CommentListEntity>

    @GET("comment/replylist")
    fun getReplyList(@QueryMap parmas: Map<String, String>): Call<CommentReplyListEntity>

    /**
     * This is the only POST here, so its map travels as a form-encoded body rather than in the
     * URL.
     */
    @FormUrlEncoded
    @POST("comment/addcomment")
    fun sendComment(@FieldMap parmas: Map<String, String>): Call<CommentBackEntity>

    /**
     * Liking is a GET whose reply is a plain BaseEntity, which carries only retcode and retmsg.
     */
    @GET("comment/like")
    fun likeComment(@QueryMap parmas: Map<String, String>): Call<BaseEntity>
}
