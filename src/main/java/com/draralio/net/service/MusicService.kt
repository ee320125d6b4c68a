/*
 * Retrofit calls for the hot audio feed, audio search, audio details and audio upload. The reads
 * send their map as query parameters. uploadMusic posts its map form-encoded and gets back only a
 * status entity.
 */
package com.draralio.net.service

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.AudioInfoEntity
import com.draralio.net.entity.MusicListEntity
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface MusicService {

    @GET("feed/audio/hotest")
    fun getMusicList(@QueryMap pathMap: Map<String, String>): Call<MusicListEntity>

    /**
     * Search results use the same MusicListEntity as the hot feed, so both can share list parsing.
     */
    @GET("audio/search")
    fun getSearchList(@QueryMap pathMap: Map<String, String>): Call<MusicListEntity>

    @GET("audio/info")
    fun getAudioInfo(@QueryMap pathMap: Map<String, String>): Call<AudioInfoEntity>

    @FormUrlEncoded
    @POST("audio/upload")
    fun uploadMusic(@FieldMap pathMap: Map<String, String>): Call<BaseEntity>
}
