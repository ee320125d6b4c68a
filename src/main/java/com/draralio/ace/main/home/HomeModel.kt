package com.draralio.ace.main.home

import android.util.Log
import com.draralio.ace.base.BaseModel
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.MessageCountEntity
import com.draralio.net.rest.CommonNewRest
import com.draralio.net.rest.MessageRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import retrofit2.Call

/**
 * Fetches message counts and new badges for the home screen and passes the results to the
 * presenter.
 */
class  HomeModel(val presenter: HomePresenter) :BaseModel() {

    fun requestCount(){

        val successListener = {entity: MessageCountEntity ->
            presenter.updateCount(entity)
        }

        // Failures are ignored, so the shown count stays as it was.
        val errorListener = { error: String -> }

        MessageRest.instance.getMessageCount(successListener, errorListener)

    }

     fun clearMessageRead(type:Int){
        val map = mutableMapOf<String, String>()
        // The server receives the type as its decimal string under the key "type".
        map["type"] = type.toString()

        MessageRest.instance.clearMessage(map)
    }

    /**
     * Cleared only by the success and error callbacks below, so a second request is dropped until
     * one of them has run.
     */
    var isLoading = false

    fun requestNewBadge(){
        if (isLoading) return
        isLoading = true
        println("+++++++获取新徽章")
        val rest = CommonNewRest.instance
        val path = NetPath.NEW_BADGE.value
        val params: Map<String, String>? = null
        val cacheAble = false
        val call: ((Call<ResponseBody>) -> Unit)? = null
        // The presenter is told only when the list is non-null and non-empty.
        val success: ((BadgeListEntity) -> Unit)? = { badgeListEntity ->
            if (badgeListEntity.data != null && badgeListEntity.data.isNotEmpty()) {
                presenter.showBadge(badgeListEntity.data)
            }
            println("+++++++新徽章: " + badgeListEntity.data?.size)
            isLoading = false
        }
        val error: ((String) -> Unit)? = { s ->
            isLoading = false
        }
        rest.doAsync {
            try {
                // The query string built here is the cache key. With no params it is just the
                // path, and the trailing "&" is dropped otherwise.
                val sb = StringBuilder(path)
                if (!params.isNullOrEmpty()) {
                    sb.append("?")
                    for ((key, value) in params) {
                        sb.append("$key=$value")
                        sb.append("&")
                    }
                    sb.deleteCharAt(sb.lastIndex)
                }
                // Null params are signed as an empty map.
                val c = CommonNewRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf()))
                uiThread { call?.invoke(c) }
                if (!c.isCanceled && cacheAble) {
                    val url = sb.toString()
                    // deliver the cached response for this url while the request is running
                    GlobalScope.async(Dispatchers.IO) {
                        var cacheEntity = CacheEntity()
                        AppConfig.appContext?.cacheDatabase?.use {
                            val parser = classParser<CacheEntity>()
                            cacheEntity = select("net_cache").whereArgs("url={URL}", "URL" to url)
                                    .exec { parseSingle(parser) }
                        }
                        withContext(Dispatchers.Main) {
                            val cached = cacheEntity.response
                            if (!c.isCanceled) {
                                success?.invoke(gsonInstance.fromJson(cached.replace("\"last_pg\":0", "\"last_pg\":1"),
                                        BadgeListEntity::class.java).isCache(true) as BadgeListEntity)
                            }
                        }
                    }
                }
                // Blocking call, which is allowed because doAsync runs this block off the main
                // thread.
                val response = c.execute()
                val json = response.body()?.string()
                val entity = gsonInstance.fromJson(json, BadgeListEntity::class.java)
                uiThread {
                    if (response.isSuccessful) {
                        // HTTP success is not enough: the body's retcode must also be "200",
                        // otherwise retmsg goes to the error callback.
                        if (entity?.retcode == "200") {
                            success?.invoke(entity.isCache(false) as BadgeListEntity)
                            if (cacheAble && json != null) {
                                insertOrUpdate(sb.toString(), json)
                            }
                        } else {
                            error?.invoke(entity?.retmsg ?: response.code().toString())
                        }
                    } else {
                        Log.e(rest.TAG, response.code().toString())
                        error?.invoke(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                Log.e(rest.TAG, e.message ?: e.toString())
                // OkHttp reports a cancelled call with the message "Canceled", and no error is
                // shown for it.
                if (e.message != "Canceled") {
                    uiThread { error?.invoke("网络异常😫") }
                }
            }
        }
    }
}
