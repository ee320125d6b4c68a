/*
 * Loads the first page of videos for a challenge item and hands the list to its
 * ChallengeViewHolder. Assigning data either reuses a list already stored on the item or starts a
 * request through CommonRest. The request's callbacks store the result on the item. They update
 * the holder only if it still shows the same challenge id. The network call runs on an anko
 * doAsync background thread, and results and errors are posted back with uiThread.
 */
package com.draralio.ace.main.challenge

import android.content.Context
import android.util.Log
import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest
import okhttp3.ResponseBody
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import retrofit2.Call

class ChallengeItemModel(context:Context, val holder:ChallengeViewHolder):BaseModel(context){

    /**
     * Only a different item does anything; assigning an equal item again causes neither a holder
     * update nor a request.
     */
    var data: ChallengeListEntity.Item? = null
        set(value) {
            if(field != value){
                // An item that already carries a list is shown at once with no request, a new item
                // without one is fetched, and null triggers neither.
                value?.videoListEntity?.let {
                    holder.setVideoList(it)
                }?: kotlin.run {
                    value?.let {
                        getVideoList(it)
                    }
                }
            }
            field = value
        }

    private fun getVideoList(item: ChallengeListEntity.Item){
        val rest = CommonRest.instance
        val path = NetPath.CHALLENGE_VIDEO_LIST.value
        // Always asks for page 1 with 12 entries; order is sent as the literal "4".
        val params = mutableMapOf("challenge_id" to item.challengeID, "order" to "4", "pg" to "1", "sz" to "12")
        val cacheAble = false
        val call: ((Call<ResponseBody>) -> Unit)? = null
        // The loaded list is kept on the item and its page is incremented, so a response with page
        // 1 is stored as page 2.
        val success: (VideoListEntity) -> Unit = {
            item.videoListEntity = it
            it.page = it.page + 1
            if (item.challengeID == data?.challengeID) {
                holder.setVideoList(it)
            }
        }
        val error: (String) -> Unit = {
            if (item.challengeID == data?.challengeID) {
                // A failure still gives the current holder a list, an empty VideoListEntity.
                holder.setVideoList(VideoListEntity())
            }
        }
        rest.doAsync {
            try {
                // Cache key: path followed by the query parameters
                val sb = StringBuilder(path)
                if (params.isNotEmpty()) {
                    sb.append("?")
                    for ((key, value) in params) {
                        sb.append("$key=$value")
                        sb.append("&")
                    }
                    // Drops the trailing "&", giving for example
                    // path?challenge_id=7&order=4&pg=1&sz=12.
                    sb.deleteCharAt(sb.lastIndex)
                }
                // Builds the signed Retrofit call without sending it yet.
                val c = CommonRest.mService.getData(path, rest.createSignParams(params))
                uiThread {
                    call?.invoke(c)
                }
                if (!c.isCanceled && cacheAble) {
                    val url = sb.toString()
                    // Deliver the cached response first, if there is one
                    GlobalScope.async(Dispatchers.IO) {
                        var entity = CacheEntity()
                        AppConfig.appContext?.let {
                            it.cacheDatabase?.use {
                                val parser = classParser<CacheEntity>()
                                entity = select("net_cache").whereArgs("url={URL}", "URL" to url).exec {
                                    parseSingle(parser)
                                }
                            }
                        }
                        withContext(Dispatchers.Main) {
                            val response = entity.response
                            if (!c.isCanceled) {
                                // Cached JSON has "last_pg":0 rewritten to 1 before parsing, and
                                // the result is marked isCache(true).
                                success(gsonInstance.fromJson(response.replace("\"last_pg\":0", "\"last_pg\":1"),
                                        VideoListEntity::class.java).isCache(true) as VideoListEntity)
                            }
                        }
                    }
                }
                // Blocks this background thread, and any exception from it ends in the catch
                // below.
                val response = c.execute()
                val json = response.body()?.string()
                val entity = gsonInstance.fromJson(json, VideoListEntity::class.java)
                uiThread {
                    if (response.isSuccessful) {
                        // An HTTP success is not enough; retcode must be "200", otherwise retmsg
                        // is passed to error.
                        if (entity.retcode == "200") {
                            success(entity.isCache(false) as VideoListEntity)
                            if (cacheAble && json != null) {
                                // The raw JSON is stored under the same key that the cached branch
                                // looks up.
                                insertOrUpdate(sb.toString(), json)
                            }
                        } else {
                            error(entity.retmsg)
                        }
                    } else {
                        Log.e(rest.TAG, response.code().toString())
                        error(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                Log.e(rest.TAG, e.message.toString())
                // A cancelled call is only logged, and the holder gets no error.
                if (e.message != "Canceled") {
                    uiThread {
                        error("\u7f51\u7edc\u5f02\u5e38\ud83d\ude2b")
                    }
                }
            }
        }
    }

}
