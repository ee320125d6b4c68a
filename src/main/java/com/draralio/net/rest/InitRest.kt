/*
 * Runs the single InitService config request the same way as the other REST wrappers. It signs
 * params on a background thread, executes the call synchronously and delivers the result on the UI
 * thread. A "200" retcode goes to success, and any other failure goes to error as a message
 * string.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.net.entity.InitConfigEntity
import com.draralio.net.service.InitService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class InitRest : AbstractRest() {

    private val mService: InitService by lazy {
        mRetrofit.create(InitService::class.java)
    }

    fun initConfig(success: ((InitConfigEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                // createSignParams is called without a map here, relying on its default argument.
                val response = mService.initConfig(createSignParams()).execute()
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
                // The exception is caught on the background thread, but the error callback is
                // still posted to the UI thread.
                uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

    companion object {
        val instance by lazy {
            InitRest()
        }
    }
}
