/*
 * Inspects each successful HTTP response on its way back to the caller without consuming it, and
 * returns the response unchanged. When the body is a JSON object whose extra.availLogin is
 * negative, it posts an EXIT_LOGIN event tagged "NET" to the EventBus from the main dispatcher.
 */
package com.draralio.net.Interceptor

import com.draralio.common.gsonInstance
import com.draralio.common.entity.BaseEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class TokenInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        if (response.isSuccessful) {
            response.body()?.let { responseBody ->
                responseBody.source()?.let { source ->
                    source.request(Long.MAX_VALUE)
                    // Requesting Long.MAX_VALUE buffers the whole body. Reading a clone of that
                    // buffer leaves the original bytes in place, so the caller can still read the
                    // body.
                    val buffer = source.buffer().clone()
                    val charset: Charset = Charset.forName("UTF-8")
                    val responseBodyString = buffer.readString(charset)
                    // Only text beginning with "{" is parsed as BaseEntity, so arrays and plain
                    // text skip the login check.
                    if (responseBodyString.startsWith("{")) {
                        val entity = gsonInstance.fromJson(responseBodyString, BaseEntity::class.java)
                        // A negative value such as -1 triggers the logout event; zero or positive
                        // values do nothing.
                        if (entity.extra.availLogin < 0) {
                            // The post runs on the main dispatcher rather than the network thread,
                            // and intercept returns without waiting for it.
                            GlobalScope.launch(Dispatchers.Main) {
                                EventBus.getDefault().post(EventMessage(EventType.EXIT_LOGIN, null, "NET"))
                            }
                        }
                    }
                    buffer.close()
                }

            }
        }


        return response
    }

}
