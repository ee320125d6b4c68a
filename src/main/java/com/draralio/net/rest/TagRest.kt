/*
 * Wraps the tag, like and search requests of a Retrofit service in a callback API. Each method
 * builds signed parameters with createSignParams, runs the blocking call on an Anko background
 * thread, and hands the outcome back on the UI thread. A result reaches success only when the HTTP
 * call succeeds, a body is present and its retcode is "200". Otherwise error receives the server's
 * retmsg, the HTTP message (the status code for video search), or a fixed network-failure text
 * when the call throws. All callers share one lazily built instance and one service proxy.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.AllTagListEntity
import com.draralio.net.entity.HotTagListEntity
import com.draralio.net.entity.SearchUserEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.service.TagService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class TagRest : AbstractRest() {
    companion object {
        /**
         * Lazy with the default synchronized mode, so the instance is built once, on first access,
         * even if several threads reach it together.
         */
        val instance : TagRest by lazy { TagRest() }
    }
    /**
     * mRetrofit comes from AbstractRest; the proxy is created on the first request and reused by
     * every method below.
     */
    private val mService: TagService by lazy { mRetrofit.create(TagService::class.java) }

    /**
     * Takes no caller parameters, so createSignParams is called without a map and supplies
     * whatever signing fields it adds itself.
     */
    fun getHotTagList(
            success: ((HotTagListEntity) -> Unit)? = null,
            error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // execute() blocks until the response arrives, which is why it must stay inside
                // doAsync; network and parsing failures thrown here land in the catch below.
                val response = mService.getHotTagList(createSignParams()).execute()
                // Both callbacks run on the main thread, so callers may update views directly from
                // them.
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // An HTTP 200 is not enough: the body's own retcode, compared as a
                            // string, decides between success and error.
                            if (it.retcode == "200") {
                                success?.invoke(it)
                            } else {
                                error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        // A non-2xx status is logged, and its reason phrase is handed to error as
                        // the message.
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                // Falls back to toString when the exception carries no message, so the log line is
                // never just "null".
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    // Every thrown failure maps to the same fixed text, so callers cannot tell a
                    // timeout from a parse error.
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    fun getAllTagList(params: Map<String, String>,
            success: ((AllTagListEntity) -> Unit)? = null,
            error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // toMutableMap gives createSignParams its own mutable copy, so the caller's map is
                // left unchanged.
                val response = mService.getAllTagList(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it.retcode == "200") {
                                success?.invoke(it)
                            } else {
                                error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * Shares the HotTagListEntity response type with getHotTagList, so the same parsing and list
     * handling apply.
     */
    fun getLikeTagList(params: Map<String, String>,
            success: ((HotTagListEntity) -> Unit)? = null,
            error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getLikeTagList(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it.retcode == "200") {
                                success?.invoke(it)
                            } else {
                                error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * Only retcode and retmsg of the BaseEntity matter here; success carries no payload beyond
     * confirming the like.
     */
    fun likeTag(params: Map<String, String>,
            success: ((BaseEntity) -> Unit)? = null,
            error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.likeTag(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it.retcode == "200") {
                                success?.invoke(it)
                            } else {
                                error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * Same flow as the tag requests, but parsed into SearchUserEntity; the search criteria travel
     * only in params.
     */
    fun searchUser(params: Map<String, String>,
                   success: ((SearchUserEntity) -> Unit)? = null,
                   error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.searchUser(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it.retcode == "200") {
                                success?.invoke(it)
                            } else {
                                error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * The same signed-request flow, but results parse into VideoListEntity.
     */
    fun searchVideo(params: Map<String, String>,
                   success: ((VideoListEntity) -> Unit)? = null,
                   error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.searchVideo(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it.retcode == "200") {
                                success?.invoke(it)
                            } else {
                                error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        // Unlike the other methods, this branch reports the numeric status code
                        // rather than the reason phrase, so a 404 reaches error as the string
                        // "404".
                        Log.e(TAG, response.code().toString())
                        error?.invoke(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                // Exceptions are logged before the hop to the UI thread, so the log entry is
                // written even if no error callback was given.
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }
}
