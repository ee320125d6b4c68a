/*
 * Retrofit declarations for account, profile, social and user-content endpoints, each returning an
 * unexecuted Call. Most GETs send their map as query parameters. The login, registration, password
 * and verification-code POSTs send form-encoded fields, and profile changes go as multipart parts.
 * getUserList and getVideoList take their URL from the caller, so one method can reach several
 * paths.
 */
package com.draralio.net.service

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.MusicListEntity
import com.draralio.net.entity.StatEntity
import com.draralio.net.entity.UserInfoEntity
import com.draralio.net.entity.UserListEntity
import com.draralio.net.entity.VideoListEntity
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * 功能：用户信息接口
 */
interface UserService {
    @GET("user/info/v1")
    fun getUserInfo(@QueryMap pathMap: Map<String, String>): Call<UserInfoEntity>

    @GET
    fun getUserList(@Url url: String,
                    @QueryMap parmas: Map<String, String>): Call<UserListEntity>

    @GET
    fun getVideoList(@Url url: String,
                     @QueryMap parmas: Map<String, String>): Call<VideoListEntity>

    @GET("user/status")
    fun getStat(@QueryMap pathMap: Map<String, String>): Call<StatEntity>

    @GET("user/video/like")
    fun likeVideo(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    @GET("user/audio/like")
    fun collectMusic(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    @GET("user/audio/likelist")
    fun getCollectMusicList(@QueryMap pathMap: Map<String, String>): Call<MusicListEntity>

    @GET("user/other/like")
    fun followUser(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    @GET("user/other/block")
    fun blackUser(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    @FormUrlEncoded
    @POST("user/phone/login/v1")
    fun loginUser(@FieldMap pathMap: Map<String, String>): Call<UserInfoEntity>

    @FormUrlEncoded
    @POST("user/third/login/v1")
    fun thirdLoginUser(@FieldMap pathMap: Map<String, String>): Call<UserInfoEntity>

    @FormUrlEncoded
    @POST("user/phone/sign")
    fun registerUser(@FieldMap pathMap: Map<String, String>): Call<UserInfoEntity>

    @FormUrlEncoded
    @POST("user/passwd/lost")
    fun lostPassword(@FieldMap pathMap: Map<String, String>): Call<UserInfoEntity>

    @FormUrlEncoded
    @POST("user/passwd/change")
    fun changePassword(@FieldMap pathMap: Map<String, String>): Call<BaseEntity>

    @FormUrlEncoded
    @POST("user/phone/verifycode")
    fun getCode(@FieldMap pathMap: Map<String, String>): Call<BaseEntity>

    /**
     * Each MultipartBody.Part in the list is sent as its own multipart section, so text fields and
     * file data can be mixed in one request.
     */
    @Multipart
    @POST("user/info/change")
    fun updateUserInfo(@Part params: MutableList<MultipartBody.Part>): Call<UserInfoEntity>

    /**
     * Account deletion is a GET that returns BaseEntity, whose retcode and retmsg decide success.
     */
    @GET("user/del")
    fun userDel(@QueryMap common: Map<String, String>): Call<BaseEntity>

    @GET("user/videolist/middle/v3")
     fun getVideoListMid(@QueryMap pathMap: Map<String, String>):
            Call<VideoListEntity>

}
