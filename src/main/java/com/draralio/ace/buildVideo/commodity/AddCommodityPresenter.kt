/*
 * Drives the add-product screen. The user enters a product URL, and AddCommodityModel fetches the
 * info while a loading dialog shows. The result is displayed, and the title can be edited. On
 * confirm, an ADD_GOOD event carries the product entity back to the previous screen, and the
 * screen closes. Every report reads model.draftInfo.
 */
package com.draralio.ace.buildVideo.commodity

import android.content.Intent
import android.view.View
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlRound
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

class AddCommodityPresenter(private val activity: AddCommodityActivity) : BasePresenter(activity) {

    /**
     * Created on first use and bound to this presenter.
     */
    private val model by lazy { AddCommodityModel(this) }

    fun initData(intent: Intent) {
        // A missing extra or one of another type falls back to an empty DraftInfo, so the later
        // reports always have a draft to read.
        model.draftInfo = intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo
                ?: DraftInfo()
    }

    /**
     * 获取商品信息
     */
    fun obtainInfo() {
        val url = activity.urlEdit.text.toString().trim()
        // Blank or whitespace-only input does nothing, and no loading is shown.
        if (url.isEmpty()) return
        activity.showLoading("正在获取商品")
        activity.hideSoftInput()
        model.getCommodityInfo(url)
    }

    /**
     * 显示标题输入框
     */
    fun inputTitle() {
        activity.editContainer?.visibility = View.VISIBLE
        activity.urlEdit.clearFocus()
        activity.run {
            // The field is made focusable before focus is requested, so the soft keyboard opens on
            // it.
            commeditText.isFocusable = true
            commeditText.isFocusableInTouchMode = true
            commeditText.requestFocus()
            showSoftKeyBoard(commeditText)
        }
    }

    /**
     * 更新商品信息
     */
    fun updateGoodInfo(info: GoodInfoEntity) {
        // A response without data leaves the product area hidden.
        val data = info.data ?: return
        activity.goodContainer.visibility = View.VISIBLE
        activity.goodImage.loadUrlRound(data.image, 3)
        activity.goodTitle.text = data.title
        activity.typeImage.loadUrl(data.typeIcon)
        // nowPriceText serves as the format pattern for transmitPrice.
        activity.nowPrice.text = String.format(model.nowPriceText, data.transmitPrice)
        activity.oldPrice.text = String.format("\u00a5 " + data.originPrice)
        // Prefills the title editor with the fetched title.
        activity.commeditText.setText(data.title)
    }

    fun dismissLoading() {
        activity.dismissLoading()
    }

    /**
     * 确定添加商品 返回上一页面添加
     */
    fun addCommodity() {
        // Without loaded product data, only a toast shows and the screen stays open.
        val info = model.goodInfoEntity?.data ?: kotlin.run {
            showToast("请先添加商品")
            return
        }
        ReportRest.instance.report(EventURL.UGC_PATH, *arrayOf(
                "action" to "clickproductlink",
                "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                "draft" to model.draftInfo.isDraft,
                "taskid" to model.draftInfo.draftID,
                "audioid" to model.draftInfo.musicInfo.musicID,
                "param1" to info.itemID))
        // The event carries the whole entity, including any title edited through inputTitleOK.
        sendEvent(EventMessage(EventType.ADD_GOOD, model.goodInfoEntity))
        activity.finish()
    }

    /**
     * 提交标题
     */
    fun inputTitleOK(title: String) {
        // An empty title is ignored, with no report and no change.
        if (title.isNotEmpty()) {
            // With no product loaded, the report still goes out with an empty item ID.
            val itemId = model.goodInfoEntity?.data?.itemID ?: ""
            ReportRest.instance.report(EventURL.UGC_PATH, *arrayOf(
                    "action" to "edititle",
                    "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                    "draft" to model.draftInfo.isDraft,
                    "taskid" to model.draftInfo.draftID,
                    "audioid" to model.draftInfo.musicInfo.musicID,
                    "param1" to itemId))
            activity.goodTitle.text = title
            // Writes the new title back into the entity so the ADD_GOOD event carries it.
            model.goodInfoEntity?.data?.title = title
            activity.hideSoftInput()
        }
    }

}
