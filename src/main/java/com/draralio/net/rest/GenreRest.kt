/*
 * Wraps the two GenreService calls in callback methods. Each builds signed params with
 * createSignParams, runs the Retrofit call synchronously on an Anko background thread, then
 * switches to the UI thread to report. A body whose retcode is "200" goes to success, and any
 * other retcode sends retmsg to error. An HTTP failure sends the response message to error, and a
 * thrown exception is logged and reported with a fixed message. Both callbacks are optional, and a
 * null body fires neither.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.net.entity.MusicGenreListEntity
import com.draralio.net.entity.MusicListEntity
import com.draralio.net.service.GenreService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class GenreRest : AbstractRest() {

    /**
     * Built on first use from mRetrofit, which is inherited from AbstractRest, so the proxy is
     * created once per GenreRest.
     */
    private val mService: GenreService by lazy {
        mRetrofit.create(GenreService::class.java)
    }

    fun getMusicGenreList(success: ((MusicGenreListEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // execute() blocks until the response arrives, which is why it runs inside doAsync
                // and not on the caller's thread.
                val response = mService.getMusicGenreList(createSignParams(mutableMapOf())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        // If body() is null, neither success nor error is called.
                        response.body()?.apply {
                            when (this.retcode) {
                                "200" -> {
                                    success?.invoke(this)
                                }
                                else -> {
                                    error?.invoke(this.retmsg)
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                // Falls back to toString() because an exception's message may be null.
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    fun getGenreMusicList(params: Map<String, String>, success: ((MusicListEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // toMutableMap() passes a new map, so createSignParams works on a copy and not on
                // the caller's params.
                val response = mService.getGenreMusicList(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.apply {
                            when (this.retcode) {
                                "200" -> {
                                    success?.invoke(this)
                                }
                                else -> {
                                    error?.invoke(this.retmsg)
                                }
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

    companion object {
        /**
         * by lazy is synchronized by default, so every caller shares one GenreRest created on
         * first access.
         */
        val instance by lazy {
            GenreRest()
        }
    }
}
