/*
 * Reports each stage of a URL share to ReportRest under EVENT_SHARE and toasts the outcome. The
 * reports differ only in action, "0" at start and "1" afterwards, and ok, "0" for start and
 * success, "2" for cancel and "1" for error. All of them also send page, event "cp", the platform,
 * the user ID or an empty string, and "url" as param2.
 */
package com.draralio.ace.main.mine

import com.lib.sharelib.ShareUtil
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 分享回调监听
 */
internal class ShareUrlListener(private val page: EventPage,
                                private val presenter: MinePresenter,
                                private val sharePlatform: ShareUtil.YLPlateForm): ShareUtil.ShareListener {

    /**
     * Nothing is shown at start; only the report is sent.
     */
    override fun onStart(platform: ShareUtil.YLPlateForm) {
        ReportRest.instance.report(EventURL.EVENT_SHARE,
                "referpage" to page.value,
                "event" to "cp",
                "action" to "0",
                "source" to platform.platform,
                "ok" to "0",
                "param1" to (presenter.mineModel.user?.userID ?: ""),
                "param2" to "url")
    }

    /**
     * The success toast is shown before the report is sent.
     */
    override fun onComplete(platform: ShareUtil.YLPlateForm) {
        presenter.showToast("分享成功")
        ReportRest.instance.report(EventURL.EVENT_SHARE,
                "referpage" to page.value,
                "event" to "cp",
                "action" to "1",
                "source" to platform.platform,
                "ok" to "0",
                "param1" to (presenter.mineModel.user?.userID ?: ""),
                "param2" to "url")
    }

    override fun onCancel(platform: ShareUtil.YLPlateForm) {
        presenter.showToast("取消分享")
        ReportRest.instance.report(EventURL.EVENT_SHARE,
                "referpage" to page.value,
                "event" to "cp",
                "action" to "1",
                "source" to platform.platform,
                "ok" to "2",
                "param1" to (presenter.mineModel.user?.userID ?: ""),
                "param2" to "url")
    }

    /**
     * doAsync followed at once by uiThread moves the work to the UI thread, where the toast can be
     * shown. The report here takes the constructor's platform rather than the callback argument.
     */
    override fun onError(platForm: ShareUtil.YLPlateForm, error: ShareUtil.ShareError) {
        doAsync {
            uiThread {
                // Error code 200 maps to a fixed message; every other code shows errorMsg as
                // given.
                if (error.errorCode == 200) {
                    presenter.showToast("分享失败")
                } else {
                    presenter.showToast(error.errorMsg)
                }
                ReportRest.instance.report(EventURL.EVENT_SHARE,
                        "referpage" to page.value,
                        "event" to "cp",
                        "action" to "1",
                        "source" to sharePlatform.platform,
                        "ok" to "1",
                        "param1" to (presenter.mineModel.user?.userID ?: ""),
                        "param2" to "url")
            }
        }
    }
}
