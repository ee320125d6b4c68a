/*
 * Retrofit GET calls for all, hot and liked tag lists, liking a tag, and searching users and
 * videos. Each one passes its map as query parameters.
 */
package com.draralio.net.service

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.AllTagListEntity
import com.draralio.net.entity.HotTagListEntity
import com.draralio.net.entity.SearchUserEntity
import com.draralio.net.entity.VideoListEntity
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface TagService {

    @GET("tag/all/list")
    fun getAllTagList(@QueryMap pathMap: Map<String, String>): Call<AllTagListEntity>

    /**
     * Hot and liked tag lists share HotTagListEntity, so the same parsing serves both.
     */
    @GET("tag/hotest/list")
    fun getHotTagList(@QueryMap pathMap: Map<String, String>): Call<HotTagListEntity>

    @GET("tag/like/list")
    fun getLikeTagList(@QueryMap pathMap: Map<String, String>): Call<HotTagListEntity>

    @GET("tag/like")
    fun likeTag(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    /**
     * User search returns SearchUserEntity, while video search below reuses VideoListEntity from
     * the feed services.
     */
    @GET("search/user")
    fun searchUser(@QueryMap pathMap: Map<String, String>): Call<SearchUserEntity>

    @GET("search/video")
    fun searchVideo(@QueryMap pathMap: Map<String, String>): Call<VideoListEntity>

}
