/*
 * Retrofit GET calls for unread counts, message lists, categories, read state and the similar-user
 * message setting, each sending its map as query parameters. Actions that change state, such as
 * clearRead, messageRead and switchSimilar, still use GET and return only the BaseEntity status.
 */
package com.draralio.net.service

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.MessageCategoryEntity
import com.draralio.net.entity.MessageCountEntity
import com.draralio.net.entity.MessageListEntity
import com.draralio.net.entity.SimilarSwitchEntity
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface MessageService {

    @GET("user/unread/count")
    fun getUnreadCount(@QueryMap pathMap: Map<String, String>): Call<MessageCountEntity>

    @GET
    fun getMessageList(@retrofit2.http.Url url: String,
                       @QueryMap parmas: Map<String, String>): Call<MessageListEntity>

    @GET("user/read/clear")
    fun clearRead(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    @GET("message/category/v2")
    fun getCategoryMessage(@QueryMap pathMap: Map<String, String>): Call<MessageCategoryEntity>

    @GET("message/read")
    fun messageRead(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

    @GET("check/message/similar/user")
    fun checkMessageSwitch(@QueryMap pathMap: Map<String, String>): Call<SimilarSwitchEntity>

    @GET("switch/message/similar/user")
    fun switchSimilar(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>
}
