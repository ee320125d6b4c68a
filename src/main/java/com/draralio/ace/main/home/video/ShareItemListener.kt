package com.draralio.ace.main.home.video

import com.lib.sharelib.ShareUtil
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Reports each share stage of the playing video to EVENT_SHARE. "action" is 0 at start and 1 once
 * finished, and "ok" gives the outcome: 0 success, 2 cancel, 1 error.
 */
class ShareItemListener(private val presenter: AceVideoPresenter, private val clickedPlatform: ShareUtil.YLPlateForm) : ShareUtil.ShareListener {

    private val videoID = presenter.model.nowPlayItem?.videoID ?: ""

    override fun onStart(platform: ShareUtil.YLPlateForm) {
        report(platform, "0", "")
    }

    override fun onComplete(platform: ShareUtil.YLPlateForm) {
        presenter.showToast("分享成功")
        report(platform, "1", "0")
    }

    override fun onCancel(platform: ShareUtil.YLPlateForm) {
        presenter.showToast("取消分享")
        report(platform, "1", "2")
    }

    override fun onError(platForm: ShareUtil.YLPlateForm, error: ShareUtil.ShareError) {
        // onError may come from any thread, so the toast and report go to the UI thread.
        doAsync {
            uiThread {
                presenter.showToast(if (error.errorCode == 200) "分享失败" else error.errorMsg)
                report(clickedPlatform, "1", "1")
            }
        }
    }

    private fun report(platform: ShareUtil.YLPlateForm, action: String, ok: String) {
        ReportRest.instance.report(EventURL.EVENT_SHARE,
                "referpage" to EventPage.HOME_PAGE.value,
                "event" to "video",
                "action" to action,
                "source" to platform.platform,
                "ok" to ok,
                "param1" to videoID,
                "param2" to "url")
    }
}
