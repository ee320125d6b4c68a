/*
 * Sends report, like, feedback and share-feedback requests, plus event-tracking reports, through a
 * lazily created Retrofit service, running each blocking call on a background thread with Anko's
 * doAsync. The four request methods share one flow: null parameter values become empty strings,
 * the map is signed with createSignParams and executed, and the result is delivered on the UI
 * thread to success when retcode is "200" and to error otherwise. The two report overloads take an
 * EventReport, send its reportMap to the event's url, and release the event in a finally block on
 * the background thread once the call ends.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.d
import com.draralio.net.report.EventPool
import com.draralio.net.report.EventReport
import com.draralio.net.report.EventURL
import com.draralio.net.service.ReportService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * mRetrofit, createSignParams and TAG are not declared in this class, so they come from
 * AbstractRest or elsewhere.
 */
class ReportRest : AbstractRest() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers get the same single
         * ReportRest.
         */
        val instance: ReportRest by lazy {
            ReportRest()
        }
    }

    /**
     * The Retrofit proxy is built on first use, not when the singleton is made.
     */
    private val mService: ReportService by lazy {
        mRetrofit.create(ReportService::class.java)
    }

    /**
     * 举报用户或视频
     */
    fun reportUserOrVideo(params: Map<String, String?>,
                          success: ((data: BaseEntity) -> Unit)? = null,
                          error: ((msg: String) -> Unit)? = null) {
        doAsync {
            try {
                // orEmpty turns a null value into "", so a key mapped to null is still sent;
                // execute blocks, which is why it runs inside doAsync.
                val response = mService.reportUserOrVideo(createSignParams(params.mapValues { it.value.orEmpty() }.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        // A successful HTTP response with a null body invokes neither callback.
                        response.body()?.let {
                            // retcode is compared as a string, so any other code, such as "500",
                            // sends the server's retmsg to error.
                            when (it.retcode) {
                                "200" -> success?.invoke(it)
                                else -> error?.invoke(it.retmsg)
                            }
                        }
                    } else {
                        // Non-2xx HTTP status: the transport message is logged and passed to
                        // error.
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    }
                }
            } catch (e: Exception) {
                // Catches failures from building the signed params or executing the call, and
                // reports a fixed message instead of the exception text.
                Log.e(TAG, e.message ?: e.toString())
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    /**
     * 点赞
     */
    fun reportGoodClick(params: Map<String, String?>,
                        success: ((data: BaseEntity) -> Unit)? = null,
                        error: ((msg: String) -> Unit)? = null) {
        doAsync {
            try {
                // Same flow as reportUserOrVideo, sent through the service's reportGoodClick call.
                val response = mService.reportGoodClick(createSignParams(params.mapValues { it.value.orEmpty() }.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            when (it.retcode) {
                                "200" -> success?.invoke(it)
                                else -> error?.invoke(it.retmsg)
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
     * 反馈
     */
    fun feedBack(params: Map<String, String?>,
                 success: ((data: BaseEntity) -> Unit)? = null,
                 error: ((msg: String) -> Unit)? = null) {
        doAsync {
            try {
                // Same flow as reportUserOrVideo, sent through the service's feedBack call.
                val response = mService.feedBack(createSignParams(params.mapValues { it.value.orEmpty() }.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            when (it.retcode) {
                                "200" -> success?.invoke(it)
                                else -> error?.invoke(it.retmsg)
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
     * 反馈分享
     */
    fun feedBackShare(params: Map<String, String?>,
                      success: ((data: BaseEntity) -> Unit)? = null,
                      error: ((msg: String) -> Unit)? = null) {

        doAsync {
            try {
                // Same flow as reportUserOrVideo, sent through the service's feedBackShare call.
                val response = mService.feedBackShare(createSignParams(params.mapValues { it.value.orEmpty() }.toMutableMap())).execute()
                uiThread {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            when (it.retcode) {
                                "200" -> success?.invoke(it)
                                else -> error?.invoke(it.retmsg)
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
     * 埋点上报
     */
    fun report(url: EventURL,
               vararg pairs: Pair<String, Any>,
               callBack: ((success: Boolean) -> Unit)? = null) {
        // Until FSDevice.hasChecked is true, nothing is sent, no event is taken from the pool, and
        // callBack is not invoked.
        if (!FSDevice.hasChecked) {
            return
        }
        // The event comes from EventPool and is given the url and pairs before its reportMap is
        // read.
        val event = EventPool.getEventReport()
        event.apply {
            this@apply.url = url.value
            this@apply.initData(*pairs)
            // When initData leaves reportMap null, no request is made.
            reportMap?.let { map ->
                map.doAsync {
                    try {
                        // The event's url and map are read on the background thread before
                        // releaseEvent runs in finally.
                        val response = mService.report(event.url, map).execute()
                        uiThread {
                            if (response.isSuccessful) {
                                d("Report", "report success")
                                callBack?.invoke(true)
                            } else {
                                Log.e(TAG, response.message())
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, e.message ?: e.toString())
                        uiThread {
                            callBack?.invoke(false)
                            d("Report", "report error")
                        }
                    } finally {
                        // Runs whether the call succeeded or threw, returning the event after the
                        // UI-thread block has been queued.
                        releaseEvent()
                    }
                }
            }
        }
    }

    /**
     * 每个event都有响应在回调中清除
     */
    fun report(event: EventReport) {
        // A closed event is released at once and never sent.
        if (event.isClose) {
            event.releaseEvent()
            return
        }
        event.apply {
            reportMap?.let { map ->
                map.doAsync {
                    try {
                        // This overload takes no callback, so the outcome is only logged.
                        val response = mService.report(event.url, map).execute()
                        uiThread {
                            if (response.isSuccessful) {
                                d("Report", "report success")
                            } else {
                                Log.e(TAG, response.message())
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, e.message ?: e.toString())
                        uiThread {
                            d("Report", "report error")
                        }
                    } finally {
                        // Release happens on the background thread for every event that reached
                        // this block.
                        releaseEvent()
                    }
                }
            }
        }
    }
}
