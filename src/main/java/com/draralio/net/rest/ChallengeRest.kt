/*
 * Wraps the challenge endpoints of ChallengeService in callback-style calls: each public method
 * runs a blocking Retrofit request on an Anko background thread, then returns to the main thread
 * to report the result. Every method follows one path: copy the caller's params into a mutable
 * map, pass it through createSignParams, execute, then choose success or error by HTTP status and
 * the body's retcode. The service proxy and the shared instance are both created lazily; callers
 * get no return value and learn the outcome only through the optional callbacks.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.ChallengeTitleEntity
import com.draralio.net.entity.ChallengeVideoListEntity
import com.draralio.net.entity.CreateChallengeEntity
import com.draralio.net.entity.SampleVideoEntity
import com.draralio.net.service.ChallengeService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChallengeRest : AbstractRest() {

    /**
     * Built from the inherited mRetrofit on first access, so mRetrofit must be usable before any
     * request method runs; Kotlin lazy synchronizes this creation by default.
     */
    private val mService by lazy {
        mRetrofit.create(ChallengeService::class.java)
    }

    companion object {
        /**
         * Lazily created shared instance; the constructor stays public, so separate instances can
         * still be made.
         */
        val instance by lazy { ChallengeRest() }
    }

    /**
     * Delivers a ChallengeListEntity to success only when the HTTP call succeeds and the body's
     * retcode is the string "200"; other outcomes go to error with a message. Both callbacks
     * default to null, and then the outcome is simply dropped.
     */
    fun searchChallenge(params: Map<String, String>,
                        success: ((ChallengeListEntity) -> Unit)? = null,
                        error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // execute() blocks the calling thread, which is why it runs inside doAsync;
                // toMutableMap() hands createSignParams a copy, leaving the caller's map
                // untouched.
                val response = mService.searchChallenge(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    when {
                        response.isSuccessful -> {
                            // A successful response with a null body invokes neither callback.
                            response.body()?.let {
                                // retcode is compared as text: a body with "200" goes to success,
                                // while one with "500" forwards its retmsg to error.
                                when(it.retcode) {
                                    "200" -> success?.invoke(it)
                                    else -> error?.invoke(it.retmsg)
                                }
                            }
                        }
                        else -> {
                            // Non-2xx status: the HTTP status message is both logged and passed to
                            // error.
                            Log.e(TAG, response.message())
                            error?.invoke(response.message())
                        }
                    }
                }
            } catch (e: Exception) {
                // The catch covers building, executing and scheduling; the callbacks run later on
                // the main thread, so exceptions they throw are not caught here.
                Log.e(TAG, e.message ?: "")
                uiThread {
                    // Thrown failures reach the caller as this fixed message; the exception text
                    // goes only to the log.
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * Same flow as searchChallenge with a CreateChallengeEntity result; calling it twice sends two
     * requests, since nothing here deduplicates.
     */
    fun createChallenge(params: Map<String, String>,
                        success: ((CreateChallengeEntity) -> Unit)? = null,
                        error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.createChallenge(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    when {
                        response.isSuccessful -> {
                            response.body()?.let {
                                when(it.retcode) {
                                    "200" -> success?.invoke(it)
                                    else -> error?.invoke(it.retmsg)
                                }
                            }
                        }
                        else -> {
                            Log.e(TAG, response.message())
                            error?.invoke(response.message())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * Same flow, yielding a SampleVideoEntity; a null body again invokes no callback.
     */
    fun getSampleVideo(params: Map<String, String>,
                       success: ((SampleVideoEntity) -> Unit)? = null,
                       error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getSampleVideo(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    when {
                        response.isSuccessful -> {
                            response.body()?.let {
                                when(it.retcode) {
                                    "200" -> success?.invoke(it)
                                    else -> error?.invoke(it.retmsg)
                                }
                            }
                        }
                        else -> {
                            Log.e(TAG, response.message())
                            error?.invoke(response.message())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * Same flow against getChallengeVideoV2, yielding a ChallengeVideoListEntity.
     */
    fun getChallengeVideoV2(params: Map<String, String>,
                            success: ((ChallengeVideoListEntity) -> Unit)? = null,
                            error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getChallengeVideoV2(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    when {
                        response.isSuccessful -> {
                            response.body()?.let {
                                when(it.retcode) {
                                    "200" -> success?.invoke(it)
                                    else -> error?.invoke(it.retmsg)
                                }
                            }
                        }
                        else -> {
                            Log.e(TAG, response.message())
                            error?.invoke(response.message())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * Same flow, yielding a ChallengeTitleEntity; as in the other methods, both callbacks run on
     * the main thread.
     */
    fun getChallengeTitle(params: Map<String, String>,
                          success: ((ChallengeTitleEntity) -> Unit)? = null,
                          error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getChallengeTitle(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    when {
                        response.isSuccessful -> {
                            response.body()?.let {
                                when(it.retcode) {
                                    "200" -> success?.invoke(it)
                                    else -> error?.invoke(it.retmsg)
                                }
                            }
                        }
                        else -> {
                            Log.e(TAG, response.message())
                            error?.invoke(response.message())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }
}
