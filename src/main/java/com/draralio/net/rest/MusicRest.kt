/*
 * Wraps four signed calls on a Retrofit MusicService in callback methods. Each copies the caller's
 * parameters, passes them through createSignParams, runs the call synchronously on an Anko
 * background thread, then switches to the UI thread. There, a successful HTTP response whose body
 * has retcode "200" goes to success, and any other retcode passes retmsg to error. A failed HTTP
 * status passes the status message to error, and a thrown exception passes a fixed message. All
 * calls share one lazily built service held by the singleton instance.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.AudioInfoEntity
import com.draralio.net.entity.MusicListEntity
import com.draralio.net.service.MusicService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * mRetrofit, createSignParams and TAG are inherited from AbstractRest.
 */
class MusicRest : AbstractRest(){

    /**
     * Built on first use, so the Retrofit proxy is created once per MusicRest and only when a
     * request is actually made.
     */
    private val mService: MusicService by lazy {
        mRetrofit.create(MusicService::class.java)
    }

    fun getMusicList(params: Map<String, String>,
                     success: ((MusicListEntity) -> Unit)? = null,
                     error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // toMutableMap gives createSignParams its own copy, so anything it adds never
                // changes the caller's map. execute() blocks, which is why it runs inside doAsync
                // rather than on the UI thread.
                val response = mService.getMusicList(createSignParams(params.toMutableMap())).execute()

                // Callbacks run on the UI thread so they may touch views. If the body is null,
                // neither success nor error is called.
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // retcode is compared as a string: a body with retcode "200" reaches
                            // success, while one with "500" hands its retmsg to error.
                            if (it.retcode == "200") {
                                success?.invoke(it)
                            } else {
                                error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        // For a non-2xx HTTP status the body is not read, and the status message
                        // is both logged and passed to error.
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                // Failures thrown by execute() land here; the exception text is logged, but on
                // this path callers receive only the fixed message.
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常😫")
                }
            }
        }
    }

    /**
     * Same flow as getMusicList, differing only in the service endpoint it calls.
     */
    fun getSearchList(params: Map<String, String>,
                     success: ((MusicListEntity) -> Unit)? = null,
                     error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getSearchList(createSignParams(params.toMutableMap())).execute()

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
                    error?.invoke("网络异常😫")
                }
            }
        }
    }

    /**
     * Same flow, but success receives a BaseEntity rather than a list.
     */
    fun uploadMusic(params: Map<String, String>,
                      success: ((BaseEntity) -> Unit)? = null,
                      error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.uploadMusic(createSignParams(params.toMutableMap())).execute()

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
                    error?.invoke("网络异常😫")
                }
            }
        }
    }

    /**
     * Same flow, with success receiving an AudioInfoEntity.
     */
    fun getAudioInfo(params: Map<String, String>,
                      success: ((AudioInfoEntity) -> Unit)? = null,
                      error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getAudioInfo(createSignParams(params.toMutableMap())).execute()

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
                    error?.invoke("网络异常😫")
                }
            }
        }
    }

    companion object {
        /**
         * Shared instance created on first access; Kotlin's default lazy is synchronized, so
         * concurrent first calls still build a single object.
         */
        val instance: MusicRest by lazy { MusicRest() }
    }
}
