/*
 * Records a video in local history by ID and sends a "dup" report whose param1 is the value the
 * insert-or-update callback passes back.
 */
package com.draralio.ace.videoList

import android.content.Context
import com.draralio.dblib.dao.insertOrUpdateVideoByID
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

fun insertHistoryRecord(context: Context, videoID: String) {
    context.insertOrUpdateVideoByID(videoID) {
        ReportRest.instance.report(EventURL.EVENT_UGC_EVENT, "referpage" to "", "event" to "dup", "param1" to it)
    }
}
