/*
 * Parses a cached response, with "last_pg":0 rewritten to 1, into a VideoListEntity flagged as
 * cached and passes it to onSuccess unless the call has been cancelled.
 */
package com.draralio.ace.videoList

import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.entity.VideoListEntity
import retrofit2.Call

class VideoListCacheDelivery(
        private val entity: CacheEntity,
        private val call: Call<*>,
        private val onSuccess: ((BaseEntity) -> Unit)?
){

    suspend fun deliver() {

        //通过缓存获得响应体
        val json = entity.response.replace("\"last_pg\":0", "\"last_pg\":1")

        onSuccess?.takeIf { !call.isCanceled }?.invoke(gsonInstance.fromJson(json, VideoListEntity::class.java).isCache(true))

    }
}
