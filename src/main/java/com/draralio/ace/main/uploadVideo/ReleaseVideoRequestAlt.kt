/*
 * Makes a blocking POST of signed parameters from an Anko background context, where null params
 * become an empty map. It decodes the body with Gson into a BaseEntity, which can be null for a
 * null body, then hands response and entity to ReleaseVideoResultHandlerAlt on the UI thread.
 */
package com.draralio.ace.main.uploadVideo

import android.util.Log

import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.rest.CommonRest

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ReleaseVideoRequestAlt(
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
            ctx.uiThread(ReleaseVideoResultHandlerAlt(response, entity, rest, error, success))
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // Parse failures and other exceptions are reported as network errors; only a Canceled
            // message stays silent after logging.
            if (e.message != "Canceled")
                ctx.uiThread(ReleaseVideoNetworkErrorHandlerAlt(error))
        }
    }
}
