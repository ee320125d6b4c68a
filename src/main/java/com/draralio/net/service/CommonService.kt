/*
 * Generic Retrofit calls whose target comes from the url argument and whose result is the raw
 * ResponseBody, left for the caller to parse. getData sends its map as query parameters, and
 * postData sends it form-encoded.
 */
package com.draralio.net.service

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface CommonService {

    @GET
    fun getData(@retrofit2.http.Url url: String,
                @QueryMap parmas: Map<String, String>): Call<ResponseBody>

    @FormUrlEncoded
    @POST
    fun postData(@retrofit2.http.Url url: String,
                 @FieldMap parmas: Map<String, String>): Call<ResponseBody>
}
