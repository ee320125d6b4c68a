/*
 * Form-encoded Retrofit POSTs that request an upload token, parsed as OssTokenEntity, and add a
 * video record, parsed as ReleaseVideoEntity.
 */
package com.draralio.net.service

import com.draralio.net.entity.OssTokenEntity
import com.draralio.net.entity.ReleaseVideoEntity
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface UploadService {


    @FormUrlEncoded
    @POST("video/getugctoken")
    fun getOssToken(@FieldMap pathMap: Map<String, String>): Call<OssTokenEntity>

    @FormUrlEncoded
    @POST("video/addvideo")
    fun releaseVideo(@FieldMap pathMap: Map<String, String>): Call<ReleaseVideoEntity>

}
