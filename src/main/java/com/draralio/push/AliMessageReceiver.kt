/*
 * Receives Alibaba Cloud push callbacks: most of them only log, while arrival and no-action clicks
 * act on the "link" extra. On arrival, a video link is reported as a push receive, taking the last
 * path segment as the id. On a no-action click, the JSON extras are parsed into AliEntity with the
 * shared Gson instance, and the link is routed much like the Xiaomi receiver: http links open the
 * web page, and other links are routed by URI authority to the video, user, challenge or message
 * screens, or else to the main screen. Activities are started with FLAG_ACTIVITY_NEW_TASK, because
 * the context is not an activity.
 */
package com.draralio.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.draralio.common.gsonInstance
import com.draralio.ace.main.message.MessageCategory
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

class AliMessageReceiver : MessageReceiver() {

    override fun onNotification(
        context: Context,
        title: String,
        summary: String,
        extraMap: Map<String, String>
    ) {
        // Logged at error level along with the full extra map.
        Log.e(
            "cloudPushService",
            "Receive notification, title: " + title + ", summary: " + summary +
                    ", extraMap: " + extraMap
        )
        //点到达
        extraMap["link"]?.let {
            // Only the video authority leads to a report; other links are ignored when a
            // notification arrives.
            val uri = Uri.parse(it)
            when (uri.authority) {
                MessageCategory.VIDEO.value -> {
                    val videoId = it.split("/").last()
                    ReportRest.instance.report(
                        EventURL.EVENT_UGC_ACTION,
                        "action" to ActionID.PUSH_RECEIVE.value, "param1" to videoId
                    )
                }
            }
        }
    }

    /**
     * Messages with no notification are only logged and trigger no navigation.
     */
    override fun onMessage(context: Context, cPushMessage: CPushMessage) {
        Log.e(
            "cloudPushService",
            "onMessage, messageId: " + cPushMessage.messageId +
                    ", title: " + cPushMessage.title +
                    ", content:" + cPushMessage.content
        )
    }

    /**
     * Only logs; navigation on click is done in onNotificationClickedWithNoAction.
     */
    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?
    ) {
        Log.e(
            "cloudPushService",
            "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap
        )
    }

    override fun onNotificationClickedWithNoAction(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?
    ) {
        // Here the extras arrive as a JSON string, not a map; a null string gives a null entity,
        // and malformed JSON is not caught here.
        val aliEntity: AliEntity? = gsonInstance.fromJson<AliEntity>(extraMap, AliEntity::class.java)
        // A missing entity or link falls back to an empty string, which takes the non-http routing
        // path.
        val link: String = aliEntity?.link ?: ""
        val uri = Uri.parse(link)
        // The prefix also matches https; the notification title is passed through as the page
        // title.
        if (link.startsWith("http")) {
            val intent = Intent()
            intent.action = "com.draralio.ace.common.WebActivity"
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.putExtra("URL", link)
            intent.putExtra("TITLE", title)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context?.startActivity(intent)
        } else {
            when (uri.authority) {
                MessageCategory.VIDEO.value -> {
                    val intent = Intent()
                    intent.action = "com.draralio.ace.videoList.VideoListActivity"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // A link ending in "/42" gives video id "42"; the same id is both passed to
                    // the screen and reported as a click.
                    val videoId = link.split("/").last()
                    intent.putExtra("VIDEO_ID", videoId)
                    intent.putExtra("REPORT_PAGE", "pushpage")
                    context?.startActivity(intent)
                    ReportRest.instance.report(
                        EventURL.EVENT_UGC_ACTION,
                        "action" to ActionID.PUSH_CLICK.value, "param1" to videoId
                    )
                }
                MessageCategory.USER.value -> {
                    val intent = Intent()
                    intent.action = "com.draralio.ace.main.mine.mineActivity.MineActivity"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    val userId = link.split("/").last()
                    intent.putExtra("USER_ID", userId)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context?.startActivity(intent)
                }
                MessageCategory.CHALLENGE.value -> {
                    // The id is everything after the first slash, so a path "/a/b" gives "a/b"; an
                    // empty or missing path opens nothing.
                    val challengeId = uri.path?.replaceFirst("/", "")
                    if (challengeId.isNullOrEmpty()) return
                    val intent = Intent()
                    intent.action = "com.draralio.ace.challenge.ChallengeActivity"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.putExtra("CHALLENGE_ID", challengeId)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context?.startActivity(intent)
                }
                MessageCategory.SIMILAR_USER.value -> {
                    // The path is checked for null first, so a link with no path opens nothing.
                    if (uri.path != null && uri.path!!.endsWith("similar_user")) {
                        val intent = Intent()
                        intent.action = "com.draralio.ace.main.MainActivity"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.putExtra("FRAGMENT", "FRAGMENT_MESSAGE")
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context?.startActivity(intent)
                    }
                }
                else -> {
                    // Any other authority, or none at all, opens the main screen with no extras.
                    val intent = Intent()
                    intent.action = "com.draralio.ace.main.MainActivity"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context?.startActivity(intent)
                }
            }
        }
    }

    /**
     * In-app notifications are only logged, with their open type and target.
     */
    override fun onNotificationReceivedInApp(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: Map<String, String>?,
        openType: Int,
        openActivity: String?,
        openUrl: String?
    ) {
        Log.e(
            "cloudPushService",
            "onNotificationReceivedInApp, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap +
                    ", openType:" + openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl
        )
    }

    /**
     * Removal is only logged.
     */
    override fun onNotificationRemoved(context: Context?, messageId: String?) {
        Log.e("cloudPushService", "onNotificationRemoved")
    }

}
