/*
 * Runs a video-list request synchronously inside an Anko async context. It builds a cache key from
 * path and parameters, signs the parameters and creates the Call, then gives that Call to the call
 * callback on the UI thread. When caching is on, it delivers a cached copy in parallel, then
 * executes the request and passes the result to VideoListResponseHandler on the UI thread.
 * Failures other than cancellation go to VideoListNetworkErrorHandler.
 */
package com.draralio.ace.videoList

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

internal class VideoListRequestAction(
        private val path: String,
        private val params: Map<String, String>?,
        private val rest: CommonRest,
        private val cacheAble: Boolean,
        private val call: ((Any) -> Unit)?,
        private val success: ((Any) -> Unit)?,
        private val error: ((Any) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // The built string is only a cache key; the request itself uses path and the signed
            // parameters. Example: path a with a map iterating x=1 then y=2 gives a?x=1&y=2.
            val sb = StringBuilder(path.toString())
            if (params == null || params.isEmpty()) {
            } else {
                sb.append("?")
                for ((key, value) in params) {
                    sb.append("$key=$value")
                    sb.append("&")
                }
                // Drops the trailing & left by the loop.
                sb.deleteCharAt(sb.lastIndex)
            }

            val c = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf()))

            asyncContext.uiThread(VideoListCallDispatch(call, c))
            if (!c.isCanceled && cacheAble) {
                val jsonUrl = sb.toString()
                // Deliver the cached response for this url while the request is running
                GlobalScope.async(Dispatchers.IO) {
                    var cacheEntity = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        cacheEntity = select("net_cache").whereArgs("url={URL}", "URL" to jsonUrl).parseSingle(classParser())
                    }
                    withContext(Dispatchers.Main) {
                        VideoListCacheDelivery(cacheEntity, c, success).deliver()
                    }
                }
            }
            // Blocks this background thread until the response arrives; a missing body gives a
            // null json.
            val response = c.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson(json, VideoListEntity::class.java)
            asyncContext.uiThread(VideoListResponseHandler(response, entity, rest, error, success, cacheAble, json, sb))
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // A call canceled while running surfaces as an exception with message Canceled and
            // reports nothing to the error callback.
            if (e.message != "Canceled")
                asyncContext.uiThread(VideoListNetworkErrorHandler(error))
        }
    }

}
