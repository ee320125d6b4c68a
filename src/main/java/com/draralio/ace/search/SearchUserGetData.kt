/*
 * Performs a user search with the same flow as the suggestion request, but parses both the cached
 * and the network bodies as SearchUserEntity. A background call builds a cache key, starts a
 * coroutine that reads the matching cache row, then executes the signed request synchronously.
 * Results, errors and the call handle reach the caller on the main thread, and a network result
 * with retcode "200" both suppresses any later cached delivery and refreshes the cache.
 */
package com.draralio.ace.search

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.SearchUserEntity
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
 * Usable as the block of an Anko async call; onCall receives the Retrofit handle before the
 * request runs, so the caller can cancel it.
 */
class SearchUserGetData(private val path: String, private val params : Map<String,String>?,
                        private val rest : CommonRest,
                        private val cacheAble: Boolean,
                        private val onCall: ((Call<*>) -> Unit)?,
                        private val onSuccess: ((BaseEntity) -> Unit)?,
                        private val onError: ((String) -> Unit)?
): (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<CommonRest>) {
        try {
            // Params are appended unencoded as key=value pairs joined by "&", and the trailing
            // separator is dropped, so {q=x} gives path + "?q=x".
            val url = StringBuilder(path.toString())
            if (params != null && params.isNotEmpty()) {
                url.append("?")
                for (entry in params.entries)
                    url.append(entry.key + "=" + entry.value).append("&")
                url.deleteCharAt(url.lastIndex)
            }
            // Signing works on a fresh mutable map; an empty one is used when params is null.
            val call = CommonRest.mService.getData(path,rest.createSignParams(params?.toMutableMap()?:mutableMapOf()))
            doAsync.uiThread { onCall?.invoke(call) }

            // Flips to true only after a successful network delivery, and the cache coroutine
            // checks it before delivering the stored copy.
            var delivered = false
            // deliver the cached response first, if there is one
            if (!call.isCanceled && cacheAble)
                GlobalScope.async (Dispatchers.IO){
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
                        // A cached copy arriving after the network result, or after cancellation,
                        // is dropped.
                        if(!call.isCanceled && !delivered)
                            // mark cached results as the last page
                            onSuccess?.invoke(
                                gsonInstance.fromJson(cache.response.replace("\"last_pg\":0","\"last_pg\":1"), SearchUserEntity::class.java).isCache(true)
                            )
                    }

                }
            val response = call.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson(json, SearchUserEntity::class.java)
            doAsync.uiThread {
                if(response.isSuccessful)
                {
                    if(entity.retcode=="200") {
                        // Set before onSuccess, on the same main thread the cache check runs on.
                        delivered = true
                        onSuccess?.invoke(entity.isCache(false))
                        if (cacheAble && json!=null)
                            insertOrUpdate(url.toString(), json)
                    }
                    else{
                        // HTTP succeeded but the server returned a non-"200" retcode, so its
                        // retmsg is passed on.
                        onError?.invoke(entity.retmsg)
                    }
                }
                else{
                    Log.e(rest.TAG,response.code().toString())
                    onError?.invoke(response.code().toString())
                }
            }
        }catch (e:Exception){
            Log.e(rest.TAG,e.message ?: e.toString())
            // Only a cancellation-style message is silenced; everything else reaches onError.
            if(e.message!="Canceled")
                doAsync.uiThread { onError?.invoke("网络异常\uD83D\uDE2B") }
        }
    }
}
