/*
 * Covers the unread count, clearing and marking read, category messages, the similar switch and
 * message lists by path. Each method copies params into a new mutable map, signs it through
 * createSignParams, and passes that service call with both callbacks to request.
 */
package com.draralio.net.rest

import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.MessageCategoryEntity
import com.draralio.net.entity.MessageCountEntity
import com.draralio.net.entity.MessageListEntity
import com.draralio.net.entity.SimilarSwitchEntity
import com.draralio.net.service.MessageService

/**
 * Messages and unread counts. Each call runs in the background and reports on the main thread.
 */
class MessageRest : AbstractRest() {

    /**
     * The service is created from mRetrofit only on first use.
     */
    private val mService: MessageService by lazy {
        mRetrofit.create(MessageService::class.java)
    }

    /**
     * createSignParams is called with no argument here, so no caller parameters go with this
     * request.
     */
    fun getMessageCount(success: ((MessageCountEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.getUnreadCount(createSignParams()) }, success, error)

    /**
     * Method names differ from the service's: clearMessage calls clearRead, and checkSwitch calls
     * checkMessageSwitch.
     */
    fun clearMessage(params: Map<String, String>, success: ((BaseEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.clearRead(createSignParams(params.toMutableMap())) }, success, error)

    fun requestCategoryMessage(params: Map<String, String>, success: ((MessageCategoryEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.getCategoryMessage(createSignParams(params.toMutableMap())) }, success, error)

    fun messageRead(params: Map<String, String>, success: ((BaseEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.messageRead(createSignParams(params.toMutableMap())) }, success, error)

    fun checkSwitch(params: Map<String, String>, success: ((SimilarSwitchEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.checkMessageSwitch(createSignParams(params.toMutableMap())) }, success, error)

    /**
     * switchSimilar returns only a BaseEntity, with no switch state, unlike checkSwitch's
     * SimilarSwitchEntity.
     */
    fun switchSimilar(params: Map<String, String>, success: ((BaseEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.switchSimilar(createSignParams(params.toMutableMap())) }, success, error)

    /**
     * path is one of the PathNet message lists.
     */
    fun getMessageList(path: String, params: Map<String, String>, success: ((MessageListEntity) -> Unit)? = null, error: ((String) -> Unit)? = null) =
            request({ mService.getMessageList(path, createSignParams(params.toMutableMap())) }, success, error)

    companion object {
        // One shared MessageRest is created lazily on first access and then reused.
        val instance by lazy { MessageRest() }
    }
}
