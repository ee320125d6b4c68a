/*
 * Background task that posts signed parameters to a path and parses the body into a BaseEntity. It
 * then calls the success or error callback on the UI thread. Retcode "200" counts as success, and
 * other retcodes pass retmsg. HTTP failures pass the status code, and thrown exceptions pass a
 * fixed network message.
 */
package com.draralio.ace.challenge

import android.util.Log

import com.draralio.common.gsonInstance
import com.draralio.common.entity.BaseEntity
import com.draralio.net.rest.CommonRest

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ReportOptionTask(
        private val path: String,
        private val rest: CommonRest,
        private val params: Map<String, String>?,
        private val error: ((String) -> Unit)?,
        private val success: ((BaseEntity) -> Unit)?)
    : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(self: AnkoAsyncContext<CommonRest>) {
        try {
            // A null params map is signed as an empty map. execute() blocks, so this must run on
            // the async context's worker thread.
            val response = CommonRest.mService.postData(path, rest.createSignParams(params?.toMutableMap()
                    ?: mutableMapOf())).execute()
            val entity =
                    gsonInstance.fromJson(response.body()?.string(), BaseEntity::class.java)
            self.uiThread {
                if (response.isSuccessful) {
                    if (entity.retcode == "200")
                        success?.invoke(entity)
                    else
                        error?.invoke(entity.retmsg)
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }

        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // A cancelled request is not reported as an error
            if (e.message != "Canceled")
                self.uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
        }
    }
}
