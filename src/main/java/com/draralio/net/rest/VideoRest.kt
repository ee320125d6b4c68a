/*
 * Wraps the video HTTP endpoints as callback-style calls. Each public method copies the caller's
 * parameters and passes them through createSignParams. It then runs the matching VideoService call
 * synchronously on a background thread via doAsync, and hands the outcome back on the main thread
 * via uiThread. The first seven methods go through mServiceCore, and getSameList onward go through
 * mService; both are created lazily on first use and shared by all later calls. Every method maps
 * outcomes the same way: a body retcode of "200" goes to success, any other retcode sends retmsg
 * to error, an HTTP failure sends the response message to error, and a thrown exception sends a
 * fixed message to error.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.CheckLikeEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.MaskCheckEntity
import com.draralio.net.entity.VideoCountEntity
import com.draralio.net.entity.VideoDataEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.entity.VideoPlayEntity
import com.draralio.net.entity.VideoShareEntity
import com.draralio.net.service.VideoService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Used through the shared instance so that each lazily built service is created once and reused by
 * every request.
 */
class VideoRest : AbstractRest() {
    companion object {
        /**
         * Kotlin's default lazy mode is synchronized, so threads that race on first access still
         * receive the same single VideoRest.
         */
        val instance: VideoRest by lazy { VideoRest() }
    }

    /**
     * Built from mRetrofit on first use; it backs getSameList, deleteVideo, getVideoInfo,
     * getVideoURL, getTagVideo and getGoodInfo.
     */
    private val mService: VideoService by lazy {
        mRetrofit.create(VideoService::class.java)
    }

    /**
     * Built from mRetrofitCore on first use; it backs getVideoList, getMaskList, checkMask,
     * maskOpen, checkLike, getVideoCount and getShareInfo.
     */
    private val mServiceCore: VideoService by lazy {
        mRetrofitCore.create(VideoService::class.java)
    }

    /**
     * Both callbacks default to null and are invoked with safe calls, so a caller may pass only
     * the one it cares about; an omitted callback simply drops that outcome.
     */
    fun getVideoList(params: Map<String, String>,
                     success: ((VideoListEntity) -> Unit)? = null,
                     error: ((String) -> Unit)? = null) {
        // execute() blocks until the server answers, so the whole request must stay inside this
        // background block and never run on the main thread.
        doAsync {
            try {
                // toMutableMap always builds a new map, so createSignParams can add or change
                // entries without touching the map the caller passed in.
                val response = mServiceCore.getVideoList(createSignParams(params.toMutableMap())).execute()
                // The callbacks run inside this posted block, which executes later on the main
                // thread and outside the surrounding try, so an exception thrown by success or
                // error is not caught by the catch below.
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        // A successful HTTP response with a null body invokes neither callback.
                        if (entity != null) {
                            // retcode is the server's own status inside the body and is separate
                            // from the HTTP status; for example, HTTP 200 with retcode "500" and
                            // retmsg "busy" calls error("busy").
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        // isSuccessful is false for HTTP codes outside 200–299; for a 404, error
                        // receives the HTTP reason phrase from message() rather than any body
                        // text.
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                // Reached for connection failures, body conversion failures inside execute(), and
                // exceptions from createSignParams; the message can be null, so toString() is the
                // fallback for the log.
                Log.e(TAG, e.message ?: e.toString())
                e.printStackTrace()
                // The caller receives this fixed string rather than the exception detail, which
                // goes only to the log and stack trace.
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Same flow as getVideoList, but it calls the getMaskVideoList endpoint; the result is still
     * parsed as a VideoListEntity.
     */
    fun getMaskList(params: Map<String, String>,
                     success: ((VideoListEntity) -> Unit)? = null,
                     error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // The signed copy of params is built fresh on every call, so repeated calls with
                // the same map sign it again each time.
                val response = mServiceCore.getMaskVideoList(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                e.printStackTrace()
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Follows the shared flow through mServiceCore; success receives a MaskCheckEntity only when
     * retcode is "200".
     */
    fun checkMask(params: Map<String, String>,
                  success: ((MaskCheckEntity) -> Unit)? = null,
                  error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mServiceCore.checkMask(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                e.printStackTrace()
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * success receives only the BaseEntity envelope, so callers learn the outcome from the
     * callback itself rather than from any payload.
     */
    fun maskOpen(params: Map<String, String>,
                  success: ((BaseEntity) -> Unit)? = null,
                  error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mServiceCore.maskOpen(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                e.printStackTrace()
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Same request and callback rules as the other core calls; the body is parsed as a
     * CheckLikeEntity.
     */
    fun checkLike(params: Map<String, String>,
                  success: ((CheckLikeEntity) -> Unit)? = null,
                  error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mServiceCore.checkLike(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                e.printStackTrace()
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Shared flow on mServiceCore; an HTTP error or a non-"200" retcode reaches error instead of a
     * VideoCountEntity.
     */
    fun getVideoCount(params: Map<String, String>,
                      success: ((VideoCountEntity) -> Unit)? = null,
                      error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mServiceCore.getVideoCount(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                e.printStackTrace()
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Shared flow on mServiceCore, returning a VideoShareEntity through success when retcode is
     * "200".
     */
    fun getShareInfo(params: Map<String, String>,
                      success: ((VideoShareEntity) -> Unit)? = null,
                      error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mServiceCore.getShareInfo(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                e.printStackTrace()
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * First of the calls that go through mService instead of mServiceCore; like the five after it,
     * its catch logs the message but does not print the stack trace.
     */
    fun getSameList(params: Map<String, String>,
                    success: ((VideoListEntity) -> Unit)? = null,
                    error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // The body is parsed as a VideoListEntity, the same type that getVideoList,
                // getMaskList and getTagVideo return.
                val response = mService.getSameList(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Goes through mService and hands only the BaseEntity envelope to success, as maskOpen does.
     */
    fun deleteVideo(params: Map<String, String>,
                    success: ((BaseEntity) -> Unit)? = null,
                    error: ((String) -> Unit)? = null) {
        doAsync{
            try {
                // The request goes out once per call, and nothing here retries it when it fails.
                val response = mService.deleteVideo(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Shared flow on mService; success receives a VideoDataEntity.
     */
    fun getVideoInfo(params: Map<String, String>,
                     success: ((VideoDataEntity) -> Unit)? = null,
                     error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getVideoInfo(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Calls the service method getVideoUrl, and success receives a VideoPlayEntity.
     */
    fun getVideoURL(params: Map<String, String>,
                    success: ((VideoPlayEntity) -> Unit)? = null,
                    error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getVideoUrl(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Shared flow on mService; the result is parsed as a VideoListEntity.
     */
    fun getTagVideo(params: Map<String, String>,
                    success: ((VideoListEntity) -> Unit)? = null,
                    error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getTagVideo(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: e.toString())
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }

    /**
     * Last of the mService calls; success receives a GoodInfoEntity when retcode is "200".
     */
    fun getGoodInfo(params: Map<String, String>,
                    success: ((GoodInfoEntity) -> Unit)? = null,
                    error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getGoodInfo(createSignParams(params.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        val entity = response.body()
                        if (entity != null) {
                            if (entity.retcode == "200")
                                success?.invoke(entity) else error?.invoke(entity.retmsg)
                        }
                    } else {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                // As in the other mService calls, only the message is logged before error gets the
                // fixed string.
                Log.e(TAG, e.message ?: e.toString())
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }
}
