/*
 * Handles a tap on an Alibaba push notification. onSysNoticeOpened reads the "link" extra and
 * opens http links in a web screen. Any other link picks a target screen by its URI authority and
 * passes along an id taken from the link. Every target is started through an implicit action with
 * the default category and FLAG_ACTIVITY_NEW_TASK, and the activity then finishes itself.
 */
package com.draralio.push

import android.content.Intent
import android.net.Uri
import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.draralio.ace.main.message.MessageCategory
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

class AliPushActivity : AndroidPopupActivity() {

    /**
     * extMap carries the push extras. Only a non-empty "link" is routed, and the activity finishes in
     * every case.
     */
    override fun onSysNoticeOpened(title: String?, summary: String?, extMap: MutableMap<String, String>?) {
        // A null map, or a missing or empty "link", skips routing and goes straight to finish().
        if (extMap != null && (extMap["link"]?.length ?: 0) > 0) {
            val link = extMap["link"] ?: ""
            val uri = Uri.parse(link)

            // http跳转
            if (link.startsWith("http")) {
                val intent = Intent().apply {
                    action = "com.draralio.ace.common.WebActivity"
                    addCategory(Intent.CATEGORY_DEFAULT)
                    putExtra("URL", link)
                    putExtra("TITLE", title)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            } else {
                when (uri.authority) {
                    MessageCategory.VIDEO.value -> {// 跳转到视频 "/1324"
                        val intent = Intent().apply {
                            action = "com.draralio.ace.videoList.VideoListActivity"
                            addCategory(Intent.CATEGORY_DEFAULT)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        // Takes the text after the last slash, so ".../1324" gives "1324", while a
                        // trailing slash gives an empty id.
                        val id = link.split("/").last()
                        intent.putExtra("VIDEO_ID", id)
                        intent.putExtra("REPORT_PAGE", "pushpage")
                        startActivity(intent)
                        // The click is reported only after the video screen is started, and it
                        // sends the same id as param1.
                        ReportRest.instance.report(
                            EventURL.EVENT_UGC_ACTION,
                            *arrayOf("action" to ActionID.PUSH_CLICK.value, "param1" to id)
                        )
                    }
                    MessageCategory.USER.value -> {// 跳转到个人主页 "/6485"
                        val intent = Intent().apply {
                            action = "com.draralio.ace.main.mine.mineActivity.MineActivity"
                            addCategory(Intent.CATEGORY_DEFAULT)
                            // Like the video branch, the user id is the text after the last slash,
                            // but this branch sends no click report.
                            putExtra("USER_ID", link.split("/").last())
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                    }
                    MessageCategory.CHALLENGE.value -> {// 跳转挑战赛 "/1"
                        // Strips the leading slash from the path, so "/1" becomes "1"; a null or
                        // empty result opens nothing.
                        val challengeId = uri.path?.replaceFirst("/", "")
                        if ((challengeId?.length ?: 0) > 0) {
                            val intent = Intent().apply {
                                action = "com.draralio.ace.challenge.ChallengeActivity"
                                addCategory(Intent.CATEGORY_DEFAULT)
                                putExtra("CHALLENGE_ID", challengeId)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(intent)
                        }
                    }
                    MessageCategory.SIMILAR_USER.value -> {
                        // Opens the main screen's message fragment only when the path ends with
                        // "similar_user"; any other path starts nothing.
                        if (uri.path?.endsWith("similar_user") == true) {
                            val intent = Intent().apply {
                                action = "com.draralio.ace.main.MainActivity"
                                addCategory(Intent.CATEGORY_DEFAULT)
                                putExtra("FRAGMENT", "FRAGMENT_MESSAGE")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(intent)
                        }
                    }
                    else -> {
                        // Unknown authorities fall back to the main screen, as in the receivers.
                        startActivity(Intent("com.draralio.ace.main.MainActivity").addCategory(Intent.CATEGORY_DEFAULT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        }
        finish()
    }
}
