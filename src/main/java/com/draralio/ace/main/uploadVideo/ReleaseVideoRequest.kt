/*
 * Makes a blocking POST of signed parameters on an Anko background context, using an empty map
 * when params is null. It parses the body with Gson into a BaseEntity, which can be null when the
 * body is null, and passes the response and entity to ReleaseVideoResultHandler on the UI thread.
 */
package com.draralio.ace.main.uploadVideo

import android.util.Log

import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.rest.CommonRest

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ReleaseVideoRequest(
        private val path: String,
        private val rest: CommonRest,
        private val params: Map<String, String>?,
        private val error: ((String) -> Unit)?,
        private val success: ((BaseEntity) -> Unit)?
) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CommonRest>) {
        try {
            val response = CommonRest.mService.postData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf())).execute()
            val entity = gsonInstance.fromJson<BaseEntity>(response.body()?.string(), BaseEntity::class.java)
            ctx.uiThread(ReleaseVideoResultHandler(response, entity, rest, error, success))
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // A parse failure or any other exception counts as a network error, while a Canceled
            // message is only logged.
            if (e.message != "Canceled")
                ctx.uiThread(ReleaseVideoNetworkErrorHandler(error))
        }
    }
}
