/*
 * Base class for REST clients that builds signed request maps and runs Retrofit calls off the main
 * thread. Each instance lazily creates one OkHttp client, shared by three Retrofit instances that
 * differ only in base URL and use the companion's Gson. Subclasses pass maps through
 * createSignParams, which adds the token, time, device and app fields and then a sign over them.
 * The request method runs a call on a background thread and delivers the result to callbacks on
 * the main thread.
 */
package com.draralio.net.rest

import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.udid.FSUdid
import com.draralio.net.Config
import com.draralio.net.SignUtil
import com.draralio.net.Interceptor.TokenInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class AbstractRest {

    companion object {
        // Always refreshed from the current user before being read
        var yltoken : String = ""
            get() {
                field = AppConfig.userEntity.yltoken
                return field
            }

        val gson: Gson = GsonBuilder()
                .create()

        // Lazily filled from the device id on first use
        var udid: String = ""
            get() {
                if (field.isNullOrEmpty()) field= FSUdid.getInstance().get()
                return field
            }
    }

    val TAG: String? by lazy { this::class.simpleName }

    /**
     * Built on first use of any Retrofit property. The token interceptor is added before logging,
     * so in debug builds the log shows the request after that interceptor has handled it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(TokenInterceptor())

        if (AppConfig.DEBUG) {
            builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        } else {
            // Release builds still add a logging interceptor, but at level NONE it logs nothing.
            builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
        }
        builder.build()
    }

    val mRetrofit: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(Config.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
    }

    val mRetrofitCore: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Config.baseCoreUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient)
            .build()
    }

    val mRetrofitNew: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(Config.baseNewUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
    }

    /**
     * Fills the caller's own map in place. Any caller key with one of these names is overwritten.
     */
    private fun createParams(params: MutableMap<String, String> = mutableMapOf()): MutableMap<String, String> {

        params["yltoken"] = yltoken
        params["timestamp"] = System.currentTimeMillis().toString()
        params["udid"] = udid
        params["model"] = Build.MODEL  // 设备型号
        params["brand"] = Build.BRAND  // 设备厂商
        params["app"] = Config.appType
        params["sid"] = AppConfig.channel
        params["ver"] = AppConfig.versionName
        params["tcid"] = AppConfig.tcid
        return params
    }

    /**
     * The sign is computed only after the common fields are added, so it covers them and the
     * caller's keys. For example, a map holding only "page" ends with eleven entries: page, the
     * nine common fields, and sign.
     */
    fun createSignParams(params: MutableMap<String, String> = mutableMapOf()): MutableMap<String, String> {
        createParams(params)
        params["sign"] = SignUtil.getSign(params, SignUtil.SALT)
        return params
    }

    /**
     * Builds and runs the call on a background thread. On the main thread, a reply with retcode
     * "200" goes to success, any other to error with its retmsg; an HTTP failure gives error the
     * reason phrase, an exception the fixed network message.
     */
    protected fun <T : BaseEntity> request(call: () -> Call<T>, success: ((T) -> Unit)?, error: ((String) -> Unit)?) {
        doAsync {
            try {
                // The lambda is called here, so each request builds a fresh Call on the background
                // thread. execute blocks until the reply arrives.
                val response = call().execute()
                uiThread {
                    val body = response.body()
                    if (!response.isSuccessful) {
                        Log.e(TAG, response.message())
                        error?.invoke(response.message())
                    } else if (body != null) {
                        if (body.retcode == "200") success?.invoke(body) else error?.invoke(body.retmsg)
                    }
                }
            } catch (e: Exception) {
                // Only failures while building or executing the call reach this handler. The
                // callbacks run later on the main thread, outside this try.
                Log.e(TAG, e.message ?: e.toString())
                uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }
}
