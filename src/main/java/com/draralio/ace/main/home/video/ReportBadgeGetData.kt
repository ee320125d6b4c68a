/*
 * Signs the params, creates the getData call and executes it synchronously on the Anko background
 * thread, posting every callback through uiThread. When caching is allowed and the call is not yet
 * cancelled, an IO coroutine reads the cache in parallel and gives it to handleCachedResponse on
 * the main thread. A query string built from path and params is the cache key for both reading and
 * writing.
 */
package com.draralio.ace.main.home.video

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonNewRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Anko async task: requests path, gives the call to AceVideoHolderReportCallback on the UI thread, may
 * serve a cached copy, then routes the live result to success or error.
 */
internal class ReportBadgeGetData(private val path: String, private val params: Map<String, String>?,
                                  private val rest: CommonNewRest, private val cacheAble: Boolean,
                                  private val call: ((Any) -> Unit)?, private val success: ((Any) -> Unit)?,
                                  private val error: ((Any) -> Unit)?): (AnkoAsyncContext<CommonNewRest>) -> Unit
{
    override fun invoke(asyncContext: AnkoAsyncContext<CommonNewRest>)
    {
        try
        {
            // Builds only the cache key, since the request itself uses path and the signed map.
            // Params {a=1, b=2} give "path?a=1&b=2" once deleteCharAt drops the trailing &; null
            // or empty params leave just path.
            val sb = StringBuilder(path)
            if (params != null && params.isNotEmpty())
            {
                sb.append("?")
                for (entry in params.entries)
                {
                    sb.append("${entry.key}=${entry.value}")
                    sb.append("&")
                }
                sb.deleteCharAt(sb.lastIndex)
            }

            // Null params become an empty map, and toMutableMap gives createSignParams its own map
            // to fill.
            val tempParams = params?: mutableMapOf()
            val c = CommonNewRest.mService.getData(path, rest.createSignParams(tempParams.toMutableMap()))
            // The call object goes to the UI thread before execution starts.
            asyncContext.uiThread(AceVideoHolderReportCallback(call, c))

            if (!c.isCanceled && cacheAble)
            {
                val url = sb.toString()
                GlobalScope.async(Dispatchers.IO) {
                    // A mutable slot starting as an empty CacheEntity; if appContext or
                    // cacheDatabase is null, use is skipped and that empty entity reaches
                    // handleCachedResponse.
                    val cache = Ref.ObjectRef<Any?>().apply { element = CacheEntity() }
                    AppConfig.appContext?.cacheDatabase?.use(AceVideoHolderReportDatabase(cache, url))

                    withContext(Dispatchers.Main) {
                        handleCachedResponse(cache, c, success)
                    }
                }
            }

            val response = c.execute()
            val bodyContent = response.body()?.string()
            val entity = gsonInstance.fromJson(bodyContent, BaseEntity::class.java)
            asyncContext.uiThread {
                if (response.isSuccessful)
                {
                    // Success needs both an HTTP 2xx and retcode "200"; only then is the entity
                    // passed on marked isCache(false) and the raw body stored under the cache key.
                    if (entity.retcode == "200")
                    {
                        success?.invoke(entity.isCache(false))
                        if (cacheAble && bodyContent != null)
                        {
                            insertOrUpdate(sb.toString(), bodyContent)
                        }
                    }
                    else
                    {
                        error?.invoke(entity.retmsg)
                    }
                }
                else
                {
                    // HTTP failures pass the status code as text, e.g. "503".
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        }
        catch (e: Exception)
        {
            Log.e(rest.TAG, e.message.toString())
            // A cancelled call lands here with the message "Canceled" and gets no error callback;
            // any other exception yields a fixed network-error message.
            if (e.message != "Canceled")
            {
                asyncContext.uiThread {
                    error?.invoke("网络异常😫")
                }
            }
        }
    }

}
