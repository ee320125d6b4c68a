/*
 * Posts an UPDATE_DRAFTS_CHANGE event carrying the constructor service's draft ID on the default
 * EventBus, ignoring the service handed to invoke.
 */
package com.draralio.ace.main.uploadVideo

import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType

import org.greenrobot.eventbus.EventBus

internal class ResetVideoEventPoster(val service: UploadService) : (UploadService) -> Unit {
    override fun invoke(ctx: UploadService) {
        EventBus.getDefault().post(EventMessage(EventType.UPDATE_DRAFTS_CHANGE, service.draftInfo.draftID))
    }
}
