/*
 * Retrofit calls for share and question feedback, reporting users or videos, generic reporting and
 * product click tracking. The three feedback POSTs send form-encoded maps, and the GETs send query
 * maps.
 */
package com.draralio.net.service

import com.draralio.common.entity.BaseEntity
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface ReportService {

    @FormUrlEncoded
    @POST("feedback/share")
    fun feedBackShare(@FieldMap pathMap: Map<String, String>): Call<BaseEntity>

    @FormUrlEncoded
    @POST("feedback/question")
    fun feedBack(@FieldMap pathMap: Map<String, String>): Call<BaseEntity>

    @FormUrlEncoded
    @POST("feedback/report")
    fun reportUserOrVideo(@FieldMap pathMap: Map<String, String>): Call<BaseEntity>

    @GET
    fun report(@retrofit2.http.Url url: String,
               @QueryMap parmas: Map<String, @JvmSuppressWildcards Any>): Call<ResponseBody>


    @GET("spread/goods/click")
    fun reportGoodClick(@QueryMap pathMap: Map<String, String>): Call<BaseEntity>

}
