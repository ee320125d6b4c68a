/*
 * Passes a video ID to insertOrUpdateVideoByID along with a callback that reports a "dup" UGC
 * event, with the callback's argument as param1.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import com.draralio.dblib.dao.insertOrUpdateVideoByID
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

internal suspend fun insertHistory(context: Context, videoID: String) {
    context.insertOrUpdateVideoByID(videoID) {
        ReportRest.instance.report(EventURL.EVENT_UGC_EVENT,
                *arrayOf("referpage" to "", "event" to "dup", "param1" to it))
    }
}
