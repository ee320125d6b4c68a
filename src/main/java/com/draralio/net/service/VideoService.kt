/*
 * Retrofit calls for video feeds, details, playback, like and mask checks, counts, share info,
 * product info and deletion. All are GETs with query-map parameters except deleteVideo, which
 * posts a form-encoded body. The hot, similar, tag and mask list methods all return
 * VideoListEntity, so one list parser covers them.
 */
package com.draralio.net.service

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.CheckLikeEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.MaskCheckEntity
import com.draralio.net.entity.VideoCountEntity
import com.draralio.net.entity.VideoDataEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.entity.VideoPlayEntity
import com.draralio.net.entity.VideoShareEntity
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface VideoService {

    @GET("feed/video/hotest/v2")
    fun getVideoList(@QueryMap pathMap: Map<String, String>): Call<VideoListEntity>

    @GET("feed/video/similar/v2")
    fun getSameList(@QueryMap pathMap: Map<String, String>): Call<VideoListEntity>

    /**
     * Details come back as VideoDataEntity, a different shape from the VideoListEntity used by the
     * feeds.
     */
    @GET("video/info/v3")
    fun getVideoInfo(@QueryMap pathMap: Map<String, String>): Call<VideoDataEntity>

    @GET("tag/videolist/all")
    fun getTagVideo(@QueryMap pathMap: Map<String, String>): Call<VideoListEntity>

    @GET("video/play")
    fun getVideoUrl(@QueryMap pathMap: Map<String, String>): Call<VideoPlayEntity>

    @GET("video/info/check")
    fun checkLike(@QueryMap pathMap: Map<String, String>): Call<CheckLikeEntity>

    @GET("mask/video/check")
    fun checkMask(@QueryMap pathMap: Map<String, String>): Call<MaskCheckEntity>

    @GET("mask/video/list")
    fun getMaskVideoList(@QueryMap pathMap: Map<String, String>): Call<VideoListEntity>

    @GET("video/info/count")
    fun getVideoCount(@QueryMap pathMap: Map<String, String>): Call<VideoCountEntity>

    @GET("video/info/share")
    fun getShareInfo(@QueryMap pathMap: Map<String, String>): Call<VideoShareEntity>

    /**
     * maskOpen shares the mask/video prefix with checkMask but returns only the BaseEntity status.
     */
    @GET("mask/video/open")
    fun maskOpen(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    @GET("spread/goods/info")
    fun getGoodInfo(@QueryMap pathMap: Map<String, String>): Call<GoodInfoEntity>

    /**
     * Deletion is a form-encoded POST, so the map is sent in the body rather than the query
     * string.
     */
    @FormUrlEncoded
    @POST("video/delvideo")
    fun deleteVideo(@FieldMap pathMap: Map<String, String>): Call<BaseEntity>
}
