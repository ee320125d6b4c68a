/*
 * Receives Xiaomi push callbacks and turns the notification's "link" extra into reporting and
 * navigation. When a notification arrives, a video link is reported as a push receive. When one is
 * clicked, an http link opens a web page, and any other link is routed by its URI authority to the
 * video, user, challenge or message screens, or else to the main screen. Every screen is opened
 * with an implicit intent action and FLAG_ACTIVITY_NEW_TASK, because the receiver's context is not
 * an activity.
 */
package com.draralio.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import com.draralio.ace.main.message.MessageCategory
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

class AceReceiver : PushMessageReceiver() {

    /**
     * Pass-through messages get only the SDK's default handling.
     */
    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        super.onReceivePassThroughMessage(context, message)
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageArrived(context, message)
        message?.let {
            // Without a "link" extra, nothing is reported.
            val link = it.extra["link"]
            link?.let {
                val uri = Uri.parse(it)
                when (uri.authority) {
                    MessageCategory.VIDEO.value -> {
                        // The video id is whatever follows the last slash, so a link ending in
                        // "/42" gives "42", and a trailing slash gives an empty id.
                        val videoId = link.split("/").last()
                        ReportRest.instance.report(
                            EventURL.EVENT_UGC_ACTION,
                            "action" to ActionID.PUSH_RECEIVE.value, "param1" to videoId
                        )
                    }
                }
            }
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageClicked(context, message)
        message?.also {
            var link = it.extra["link"]
            // A missing link becomes empty, which is not http, so it goes through the authority
            // routing below.
            if (link == null){
                link = ""
            }
            val uri = Uri.parse(link)
            // The prefix check also matches https links.
            if(link.startsWith("http")){
                val intent = Intent()
                // Targets are found by action string and the default category, so each activity
                // needs a matching intent filter.
                intent.action = "com.draralio.ace.common.WebActivity"
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.putExtra("URL",link)
                intent.putExtra("TITLE",it.description)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.startActivity(intent)
            }else{
                when(uri.authority){
                    MessageCategory.VIDEO.value -> {
                        val intent = Intent()
                        intent.action = "com.draralio.ace.videoList.VideoListActivity"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val videoId = link.split("/").last()
                        intent.putExtra("VIDEO_ID",videoId)
                        intent.putExtra("REPORT_PAGE", "pushpage")
                        context?.startActivity(intent)
                        // The click is reported after the video screen has been launched.
                        ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                            "action" to ActionID.PUSH_CLICK.value, "param1" to videoId)
                    }
                    MessageCategory.USER.value -> {
                        val intent = Intent()
                        intent.action = "com.draralio.ace.main.mine.mineActivity.MineActivity"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        val userId = link.split("/").last()
                        intent.putExtra("USER_ID",userId)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context?.startActivity(intent)
                    }
                    MessageCategory.CHALLENGE.value -> {
                        // The id is the whole path without its first slash, so "/a/b" gives "a/b",
                        // unlike the video and user ids, which take the last segment.
                        var challengeId = uri.path?.replaceFirst("/","")
                        // With no id, nothing is opened.
                        if (challengeId.isNullOrEmpty()) return
                        val intent = Intent()
                        intent.action = "com.draralio.ace.challenge.ChallengeActivity"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.putExtra("CHALLENGE_ID",challengeId)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context?.startActivity(intent)
                    }
                    MessageCategory.SIMILAR_USER.value -> {
                        // The message fragment opens only when the path ends with "similar_user";
                        // any other path opens nothing.
                        if(uri.path!!.endsWith("similar_user")){
                            val intent = Intent()
                            intent.action = "com.draralio.ace.main.MainActivity"
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.putExtra("FRAGMENT","FRAGMENT_MESSAGE")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context?.startActivity(intent)
                        }
                    }
                    else -> {
                        // Any other authority opens the main screen with no extras.
                        val intent = Intent()
                        intent.action = "com.draralio.ace.main.MainActivity"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context?.startActivity(intent)
                    }
                }
            }
        }
    }

}
