/*
 * Reports each stage of a share from the challenge video page and tells the user the outcome with
 * a toast. Each callback from the share library sends an EVENT_SHARE report tagged with the
 * challenge ID read from the owning dialog. Action 0 marks the start, while action 1 with ok 0, 2
 * or 1 marks completion, cancel or error.
 */
package com.draralio.ace.challenge

import com.lib.sharelib.ShareUtil
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * clickedPlatform is the platform chosen when the listener was created; only onError reports it,
 * while the other callbacks report the platform passed to them.
 */
class ShareItemListener constructor(private val dialog: ChallengeShareDialog, private val clickedPlatform: ShareUtil.YLPlateForm): ShareUtil.ShareListener {

    override fun onStart(platform: ShareUtil.YLPlateForm) {
        ReportRest.instance.report(EventURL.EVENT_SHARE,
                "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value,
                "event" to "video",
                "action" to "0",
                "source" to platform.platform,
                "param1" to dialog.challengeID,
                "param2" to "url")
    }

    override fun onComplete(platform: ShareUtil.YLPlateForm) {
        dialog.context.toast("分享成功")
        ReportRest.instance.report(EventURL.EVENT_SHARE,
                "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value,
                "event" to "video",
                "action" to "1",
                "source" to platform.platform,
                "ok" to "0",
                "param1" to dialog.challengeID,
                "param2" to "url")
    }

    override fun onCancel(platform: ShareUtil.YLPlateForm) {
        dialog.context.toast("取消分享")
        ReportRest.instance.report(EventURL.EVENT_SHARE,
                "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value,
                "event" to "video",
                "action" to "1",
                "source" to platform.platform,
                "ok" to "2",
                "param1" to dialog.challengeID,
                "param2" to "url")
    }

    override fun onError(platForm: ShareUtil.YLPlateForm, error: ShareUtil.ShareError) {
        // The toast and report are moved through doAsync and then uiThread, so they run on the
        // main thread even if the error arrives on another thread.
        doAsync {
            uiThread {
                // Error code 200 gets a fixed failure message, and any other code shows the
                // library's own errorMsg.
                if (error.errorCode == 200) {
                    dialog.context.toast("分享失败")
                } else {
                    dialog.context.toast(error.errorMsg)
                }
                ReportRest.instance.report(EventURL.EVENT_SHARE,
                        "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value,
                        "event" to "video",
                        "action" to "1",
                        "source" to clickedPlatform.platform,
                        "ok" to "1",
                        "param1" to dialog.challengeID,
                        "param2" to "url")
            }
        }
    }
}
