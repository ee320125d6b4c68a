/*
 * Runs one search-suggestion request on a background thread and reports the outcome through
 * optional callbacks. The query string built from path and params serves only as the cache key,
 * while the request itself sends path plus signed params. When caching is on, a stored response is
 * read in parallel and shown first unless the network result got there earlier. Each network body
 * with retcode "200" overwrites that cache entry.
 */
package com.draralio.ace.search

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.SearchWordEntity
import com.draralio.net.rest.CommonRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread
import retrofit2.Call

/**
 * Acts as a function of the Anko async context, so it can be handed to a doAsync runner, and every
 * callback is invoked on the main thread.
 */
class SearchSuggestGetData(private val path: String, private val params : Map<String,String>?,
                           private val rest : CommonRest,
                           private val cacheAble: Boolean,
                           private val onCall: ((Call<*>) -> Unit)?,
                           private val onSuccess: ((BaseEntity) -> Unit)?,
                           private val onError: ((String) -> Unit)?
): (AnkoAsyncContext<CommonRest>) -> Unit{
    override fun invoke(doAsync: AnkoAsyncContext<CommonRest>) {
        try {
            // For path "s/word" and params {kw=ab, pg=1} this yields "s/word?kw=ab&pg=1", in the
            // map's iteration order; with null or empty params it stays the bare path.
            val url = StringBuilder(path.toString())
            if (params != null && params.isNotEmpty()) {
                url.append("?")
                for (entry in params.entries)
                    url.append(entry.key + "=" + entry.value).append("&")
                url.deleteCharAt(url.lastIndex)
            }
            val call = CommonRest.mService.getData(path,rest.createSignParams(params?.toMutableMap()?:mutableMapOf()))
            doAsync.uiThread { onCall?.invoke(call) }
            // Read in the cache coroutine and set in the network callback, both on the main
            // thread, so a late cache read cannot overwrite fresher network data.
            var networkDelivered = false

            // deliver the cached response first, if there is one
            if (!call.isCanceled && cacheAble)
                // Launched without awaiting, so the cache lookup overlaps the blocking network
                // call below.
                GlobalScope.async (Dispatchers.IO) {
                    var cache = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        val parser = classParser<CacheEntity>()
                        cache = select("net_cache").whereArgs("url={URL}",
                            "URL" to url.toString()
                        ).exec {
                            parseSingle(parser)
                        }
                    }
                    withContext(Dispatchers.Main){
                        if(!call.isCanceled && !networkDelivered)
                            // mark cached results as the last page
                            onSuccess?.invoke(
                                gsonInstance.fromJson(cache.response.replace("\"last_pg\":0","\"last_pg\":1"), SearchWordEntity::class.java).isCache(true)
                            )
                    }
                }

            // Blocks this background thread; cancelling the handle given to onCall makes this
            // throw into the catch below.
            val response = call.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson(json, SearchWordEntity::class.java)

            doAsync.uiThread {
                if(response.isSuccessful)
                {
                    if(entity.retcode=="200") {
                        networkDelivered = true
                        onSuccess?.invoke(entity.isCache(false))
                        if (cacheAble && json!=null)
                            // Stored under the same url key the lookup above reads.
                            insertOrUpdate(url.toString(), json)
                    }
                    else{
                        onError?.invoke(entity.retmsg)
                    }
                }
                else{
                    Log.e(rest.TAG,response.code().toString())
                    // Non-2xx responses report only the status code as text, e.g. "404".
                    onError?.invoke(response.code().toString())
                }
            }
        }catch (e:Exception){
            Log.e(rest.TAG,e.message ?: e.toString())
            // An exception whose message is exactly "Canceled" is only logged, so a cancelled
            // request shows no error; other failures show a fixed message.
            if(e.message!="Canceled")
                doAsync.uiThread { onError?.invoke("网络异常\uD83D\uDE2B") }
        }
    }
}
