/*
 * Retrofit GET for the startup configuration; the map becomes query parameters of config/init.
 */
package com.draralio.net.service

import com.draralio.net.entity.InitConfigEntity
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface InitService {

    @GET("config/init")
    fun initConfig(@QueryMap pathMap: Map<String, String>): Call<InitConfigEntity>
}
