/*
 * Retrofit declarations for challenge search, titles, video lists, creation and sample videos.
 * Each method returns a Call that only runs once executed or enqueued, with its path resolved
 * against the Retrofit base URL. The GET methods put their map into the query string, while
 * createChallenge sends its map as a form-encoded body.
 */
package com.draralio.net.service

import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.ChallengeTitleEntity
import com.draralio.net.entity.ChallengeVideoListEntity
import com.draralio.net.entity.CreateChallengeEntity
import com.draralio.net.entity.SampleVideoEntity
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface ChallengeService {

    @GET("challenge/search")
    fun searchChallenge(@QueryMap pathMap: Map<String, String>): Call<ChallengeListEntity>

    @GET("challenge/title")
    fun getChallengeTitle(@QueryMap pathMap: Map<String, String>): Call<ChallengeTitleEntity>

    @GET("challenge/videolist/v2")
    fun getChallengeVideoV2(@QueryMap pathMap: Map<String, String>): Call<ChallengeVideoListEntity>

    @FormUrlEncoded
    @POST("challenge/create")
    fun createChallenge(@FieldMap pathMap: Map<String, String>): Call<CreateChallengeEntity>

    @GET("challenge/samples")
    fun getSampleVideo(@QueryMap pathMap: Map<String, String>): Call<SampleVideoEntity>
}
