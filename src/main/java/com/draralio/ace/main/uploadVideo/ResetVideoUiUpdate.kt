/*
 * Schedules ResetVideoEventPoster on the stored Anko context's UI thread, so the draft-change
 * event is posted from there.
 */
package com.draralio.ace.main.uploadVideo

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ResetVideoUiUpdate(val asyncContext: AnkoAsyncContext<UploadService>, val service: UploadService) : () -> Unit {
    override fun invoke() {
        asyncContext.uiThread(ResetVideoEventPoster(service))
    }
}
