/*
 * Reads the cached response for `url` from the `net_cache` table on the caller's dispatcher. It
 * then switches to the main thread, parses the response as `ChallengeVideoListEntity` marked as
 * cache, and passes it to `onSuccess` unless `call` was cancelled.
 */
package com.draralio.ace.challenge

import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.entity.ChallengeVideoListEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

import retrofit2.Call

class HotVideoCacheLoader(
        private val url: String,
        private val call: Call<*>,
        private val onSuccess: ((BaseEntity) -> Unit)?) {
    suspend operator fun invoke() {
        val cacheEntity = Ref.ObjectRef<CacheEntity>().apply {
            element = CacheEntity()
        }
        // Without an app context or database, the default empty `CacheEntity` is parsed.
        AppConfig.appContext?.cacheDatabase?.use {
            cacheEntity.element = this.select("net_cache").whereArgs("url={URL}", "URL" to url).parseSingle(classParser())
        }
        withContext(Dispatchers.Main) {
            // Rewrites every "\"last_pg\":0" to "\"last_pg\":1" in the cached text before parsing.
            val json = cacheEntity.element.response.replace("\"last_pg\":0","\"last_pg\":1")
            if (!call.isCanceled) {
                onSuccess?.invoke(gsonInstance.fromJson(json, ChallengeVideoListEntity::class.java).isCache(true))
            }
        }
    }
}
