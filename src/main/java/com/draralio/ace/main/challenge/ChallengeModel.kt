/*
 * Loads the hot challenge list page by page from a search endpoint, keeping the accumulated items
 * and paging state in hotList and reporting each outcome to a ChallengeVideoPresenter.
 * getHotChallenge refuses to start while a load is running, builds the query from the current page
 * and runs the request on a background thread with Anko's doAsync. Results return on the UI thread
 * through onSuccess or onError. Those callbacks append items, advance the page, clear the loading
 * flag and tell the presenter whether more pages remain. A cache read and write path is gated by
 * cacheAble, which is set to false here.
 */
package com.draralio.ace.main.challenge

import android.util.Log
import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.rest.CommonRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call

class ChallengeModel(private val presenter: ChallengeVideoPresenter) : BaseModel() {
    /**
     * page is the next page to request, and data.lastPage is copied from each response. A lastPage
     * of 1 is treated as the end of the list.
     */
    var hotList = ChallengeListEntity()

    /**
     * This flag is set before a request and cleared in both callbacks. While it is true, further
     * calls return immediately, so pages cannot be requested twice at once.
     */
    private var isLoading = false
    fun getHotChallenge(isRefresh: Boolean = false) {
        if (isLoading) {
            return
        }
        // These values are saved so that a failed refresh can restore the paging state. For
        // example, if page was 4 before the refresh reset it to 1, an error puts it back to 4.
        val prevPage = hotList.page
        val prevLastPage = hotList.data.lastPage
        if (isRefresh) {
            hotList.data.lastPage = 0
            hotList.page = 1
        }
        // The refresh branch above resets lastPage to 0, so a refresh always sends a request even
        // after the end was reached.
        if (hotList.data.lastPage == 1) {
            presenter.hasNoMore()
        } else {
            isLoading = true
            presenter.isLoading()
            val rest = CommonRest.instance
            val path = NetPath.SEARCH_CHALLENGE.value
            // pg comes from hotList.page, and sz asks for 12 items per page.
            val params = mutableMapOf(
                    "title" to "",
                    "order" to "2",
                    "type" to "0",
                    "pg" to hotList.page.toString(),
                    "sz" to "12"
            )
            val cacheAble = false
            val call: ((Call<*>) -> Unit)? = null
            val onSuccess: ((ChallengeListEntity) -> Unit)? = {
                val challengeList = it.data.items
                if (challengeList?.isNotEmpty() == true) {
                    if (isRefresh) {
                        hotList.data.items.clear()
                    }
                    // The new items start at this index, so the presenter updates only that range.
                    // With 24 items loaded and 12 arriving, the call is updateHot(24, 12).
                    val position = hotList.data.items.size
                    hotList.data.items.addAll(challengeList)
                    hotList.data.lastPage = it.data.lastPage
                    presenter.updateHot(position, challengeList.size)
                    // The page advances only after a non-empty result, so a retry after an error
                    // or an empty page asks for the same page again.
                    hotList.page++
                    if (hotList.data.lastPage == 1) {
                        presenter.hasNoMore()
                    } else {
                        presenter.loadOK()
                    }
                }
                if (challengeList?.isNotEmpty() != true) {
                    presenter.hasNoMore()
                }
                isLoading = false
            }
            val onError: ((String) -> Unit)? = {
                isLoading = false
                if (isRefresh) {
                    // Only a refresh changed these values before the request, so only a refresh
                    // needs them restored.
                    hotList.page = prevPage
                    hotList.data.lastPage = prevLastPage
                }
                presenter.loadError()
            }
            rest.doAsync {
                try {
                    // the url with its query is the cache key
                    val sb = StringBuilder(path)
                    if (params.isNotEmpty()) {
                        sb.append("?")
                        for ((key, value) in params) {
                            sb.append("$key=$value")
                            sb.append("&")
                        }
                        // This drops the trailing "&", turning "path?pg=1&sz=12&" into
                        // "path?pg=1&sz=12".
                        sb.deleteCharAt(sb.lastIndex)
                    }
                    // The call is only created here and is executed further down. That order lets
                    // call?.invoke receive it, and lets the cache branch check isCanceled, before
                    // the network result arrives.
                    val c = CommonRest.mService.getData(path, rest.createSignParams(params))
                    uiThread { call?.invoke(c) }
                    if (!c.isCanceled && cacheAble) {
                        val url = sb.toString()
                        GlobalScope.async(Dispatchers.IO) {
                            var entity = CacheEntity()
                            // The cache row is looked up by the full URL built above.
                            AppConfig.appContext?.let { it.cacheDatabase }?.use {
                                val parser = classParser<CacheEntity>()
                                entity = select("net_cache").whereArgs("url={URL}", "URL" to url)
                                        .exec { parseSingle(parser) }
                            }
                            withContext(Dispatchers.Main) {
                                val response = entity.response
                                if (!c.isCanceled) {
                                    // a cached list is always treated as the last page
                                    onSuccess?.invoke(gsonInstance.fromJson(
                                            response.replace("\"last_pg\":0", "\"last_pg\":1"),
                                            ChallengeListEntity::class.java
                                    ).isCache(true) as ChallengeListEntity)
                                }
                            }
                        }
                    }
                    // execute blocks this background thread, and the body is read and parsed
                    // before switching to the UI thread.
                    val response = c.execute()
                    val json = response.body()?.string()
                    val entity: BaseEntity? = if (response.isSuccessful) gsonInstance.fromJson(json, ChallengeListEntity::class.java) else null
                    uiThread {
                        if (response.isSuccessful && entity != null) {
                            // A successful HTTP status is not enough. retcode must also be "200",
                            // otherwise retmsg is passed to onError.
                            if (entity.retcode == "200") {
                                onSuccess?.invoke(entity.isCache(false) as ChallengeListEntity)
                                if (cacheAble && json != null) {
                                    insertOrUpdate(sb.toString(), json)
                                }
                            } else {
                                onError?.invoke(entity.retmsg)
                            }
                        } else {
                            Log.e(rest.TAG, response.code().toString())
                            onError?.invoke(response.code().toString())
                        }
                    }
                } catch (e: Exception) {
                    Log.e(rest.TAG, e.message.toString())
                    // A cancelled OkHttp call throws with the message "Canceled". That case is
                    // logged only, and no error is reported to the presenter.
                    if (e.message != "Canceled") {
                        uiThread { onError?.invoke("网络异常😫") }
                    }
                }
            }
        }
    }


}
